package com.telderen.kumpulansuarahantulengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Classe similar a um ImageView, exceto que ele pode redimensionar-se proporcionalmente
 * para caber dentro de um espaço cuja largura e altura são conhecidos.
 * Além disso, ele pode, opcionalmente, ser redimensionado, em relação ao tamanho de outra View, que deve
 * ser uma View ancestral.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from bits of the same attribute, adjust. When both are set, the image is
     * scaled to fit inside both bounds.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each read uses the R.styleable index that aapt generates for its attribute, so the
        // order of the attrs in attrs.xml does not change which value each read receives.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 turns on width adjustment and bit 2 turns on height adjustment, so a value of 3
        // turns on both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // A value of -1 means no ancestor was given, and onMeasure then skips the ancestor search.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
       
        int padding_horizontal = getPaddingLeft() + getPaddingRight();
        int padding_vertical = getPaddingTop() + getPaddingBottom();
        
        // Padding is removed from the available space here and added back when the exact specs are
        // built.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - padding_horizontal;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - padding_vertical;
        
        // Se foi especificada uma View ancestral relativa a esta, obtenha o parâmetro layout
        // e use-o como limite para esta View (apenas se alguma das proporções
        // for diferente de 1.0).
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent;
            
            ViewParent viewParent = getParent();
            // The search walks up the ancestors until one has the wanted id, and stops when it
            // runs out of parent views (the root's parent is not a View).
            while ((parent = viewParent instanceof View ? (View) viewParent : null) != null) {
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout size wins over the measured size. For example, a width
                        // of 400, a ratio of 0.5 and padding of 20 give a maxWidth of 180.
                        double maxWidth = ((double) (layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth()) * widthRatio) - padding_horizontal;
                        double maxHeight = layoutParams.height > 0 ? ((double) layoutParams.height * heightRatio) - padding_vertical : ((double) parent.getMeasuredHeight() * heightRatio) - padding_vertical;
                        
                        // The ancestor bound can only shrink the space, and a non-positive bound
                        // is ignored.
                        if (maxWidth > 0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    
                    break;
                }
                
                viewParent = parent.getParent();
            }
        }
        
        Drawable drawable = getDrawable();
        if (drawable != null) {
        	if (adjustWidth && adjustHeight) {
	        	double intrinsicWidth = drawable.getIntrinsicWidth();
	        	double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// For example, 300x200 of space and a 100x100 image give ratios of 3 and 2.
					// The factor is 2, so the image becomes 200x200 plus padding, and adding 0.5
					// rounds to the nearest pixel.
					double widthScale = Math.abs(availableWidth / intrinsicWidth);
					double heightScale = Math.abs(availableHeight / intrinsicHeight);
		
					double scalingFactor = Math.min(widthScale, heightScale);
		
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5 + (intrinsicWidth * scalingFactor)) + padding_horizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(0.5 + (intrinsicHeight * scalingFactor)) + padding_vertical, MeasureSpec.EXACTLY)
					);
				} else {
					// Não tem como calcular a proporção
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
        	} else if (adjustWidth) {
	        	double intrinsicWidth = drawable.getIntrinsicWidth();
	        	if (intrinsicWidth > 0) {
	        		// The width spec is passed through unchanged, and the height follows the
	        		// image's aspect ratio at that width.
	        		final double widthScale = availableWidth / intrinsicWidth;
	        		super.onMeasure(
	                		widthMeasureSpec,
	                		MeasureSpec.makeMeasureSpec((int)(0.5 + (drawable.getIntrinsicHeight() * widthScale)) + padding_vertical, MeasureSpec.EXACTLY));
	        	} else {
	        		// Não tem como calcular a proporção
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
        	} else if (adjustHeight) {
	        	double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// The height spec is passed through unchanged, and the width follows the
					// image's aspect ratio at that height.
					final double heightScale = availableHeight / intrinsicHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5 + (drawable.getIntrinsicWidth() * heightScale)) + padding_horizontal, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				} else {
					// Não tem como calcular a proporção
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
	}
}
