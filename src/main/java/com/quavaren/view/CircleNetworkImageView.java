/*
 * Draws the loaded image cropped into a circle, with an optional stroked ring around it. Every
 * image setter, size change and border change funnels into setup. setup turns the current bitmap
 * into a BitmapShader and fits it to the inner rectangle with a center-crop matrix, and onDraw
 * then only paints two circles with the prepared paints. Color and color-filter changes touch just
 * the paints and invalidate. setup is deferred through _ready and _setupPending until the
 * constructor finishes, because the superclass constructor can already call the image setters.
 */
package com.quavaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;

import java.util.Locale;

public class CircleNetworkImageView extends NetworkImageView {

	public static final ScaleType SCALE_TYPE = ScaleType.CENTER_CROP;
	public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	
    public final RectF _drawableRect = new RectF();
    public final RectF _borderRect = new RectF();

    public final Matrix _shaderMatrix = new Matrix();
    public final Paint _bitmapPaint = new Paint();
    public final Paint _borderPaint = new Paint();

    public int _borderColor = Color.BLACK;
    public int _borderWidth = 0;

    public Bitmap _bitmap;
    public BitmapShader _bitmapShader;
    public int _bitmapWidth, _bitmapHeight;

    public float _drawableRadius;
    public float _borderRadius;

    public ColorFilter _colorFilter;

    public final boolean _ready;
    public boolean _setupPending;
    public boolean _borderOverlay;
	
	public CircleNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

        // styleable indices: 0 = border color, 1 = border overlay, 2 = border width
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleNetworkImageView, 0, 0);
        // A border width of 0 skips the ring in onDraw and leaves the image filling the whole
        // view.
        _borderWidth = attributes.getDimensionPixelSize(2, 0);
        _borderColor = attributes.getColor(0, Color.BLACK);
        _borderOverlay = attributes.getBoolean(1, false);
        attributes.recycle();

		// Goes to the superclass directly because the override below only validates and never
		// forwards the value.
		super.setScaleType(SCALE_TYPE);
		_ready = true;

		// Runs the setup requested during super construction, now that the paints and rectangles
		// exist.
		if (_setupPending) {
			setup();
			_setupPending = false;
		}
	}
	
	public int getBorderColor() {
		return _borderColor;
	}
	
	public int getBorderWidth() {
		return _borderWidth;
	}
	
	@Override
	public ScaleType getScaleType() {
		return SCALE_TYPE;
	}
	
	@Override
	public final void onDraw(Canvas canvas) {
		if (getDrawable() == null) {
			return;
		}
		
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, _drawableRadius, _bitmapPaint);
		
		if (_borderWidth != 0) {
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, _borderRadius, _borderPaint);
		}
	}
	
	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Radii and the shader matrix depend on the view size, so they are recomputed.
		setup();
	}
	
	@Override
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		if (adjustViewBounds) {
			throw new IllegalArgumentException("adjustViewBounds not supported");
		}
	}
	
	public void setBorderColor(int borderColor) {
		// A color change needs no new geometry, so it updates the paint and redraws without
		// running setup.
		if (borderColor == _borderColor) {
			return;
		}
		
		_borderColor = borderColor;
		_borderPaint.setColor(_borderColor);
		invalidate();
	}
	
	public void setBorderColorResource(int borderColorRes) {
		setBorderColor(getContext().getResources().getColor(borderColorRes));
	}
	
	public void setBorderOverlay(boolean borderOverlay) {
		if (borderOverlay == _borderOverlay) {
			return;
		}
		
		_borderOverlay = borderOverlay;
		// Overlay decides whether the image rectangle is inset by the border, so the geometry is
		// rebuilt.
		setup();
	}
	
	public void setBorderWidth(int borderWidth) {
		if (borderWidth == _borderWidth) {
			return;
		}
		
		_borderWidth = borderWidth;
		setup();
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		if (cf == _colorFilter) {
			return;
		}
		
		_colorFilter = cf;
		_bitmapPaint.setColorFilter(_colorFilter);
		invalidate();
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		_bitmap = bitmap;
		setup();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Non-bitmap drawables are rendered into a new bitmap so the shader has pixels to sample.
		_bitmap = getBitmapFromDrawable(drawable);
		setup();
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		_bitmap = getBitmapFromDrawable(getDrawable());
		setup();
	}
	
	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		_bitmap = getBitmapFromDrawable(getDrawable());
		setup();
	}
	
	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType != SCALE_TYPE) {
			throw new IllegalArgumentException(String.format(Locale.US, "ScaleType %s not supported.", scaleType));
		}
	}

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        // Returns null for a null drawable or when rendering runs out of memory; setup returns
        // early when it gets null.
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            // Colors and drawables without their own size (shapes) are drawn on a small bitmap
            if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            // Bounds are set to the whole canvas so the drawable is stretched over the full
            // bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public final void setup() {
        // This check must come first: before construction ends, the paints and rectangles used
        // below are still null.
        if (!_ready) {
            _setupPending = true;
            return;
        }

        if (_bitmap == null) {
            return;
        }

        // A new shader is built each time because _bitmap may have been replaced; CLAMP repeats
        // edge pixels where the bitmap does not reach.
        _bitmapShader = new BitmapShader(_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        _bitmapPaint.setAntiAlias(true);
        _bitmapPaint.setShader(_bitmapShader);

        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setAntiAlias(true);
        _borderPaint.setColor(_borderColor);
        _borderPaint.setStrokeWidth(_borderWidth);

        _bitmapHeight = _bitmap.getHeight();
        _bitmapWidth = _bitmap.getWidth();

        _borderRect.set(0, 0, getWidth(), getHeight());
        // The ring stroke is centered on its path, so half the width is taken off each side.
        // Example: a 100 by 80 view with width 4 gives min(38, 48) = 38, and the stroke spans 36
        // to 40 from the center.
        _borderRadius = Math.min((_borderRect.height() - _borderWidth) / 2.0f, (_borderRect.width() - _borderWidth) / 2.0f);

        _drawableRect.set(_borderRect);
        if (!_borderOverlay) {
            // Without overlay the image rectangle shrinks by the full width on every side: 4..96
            // by 4..76 in the example, radius 36, meeting the inner edge of the ring.
            _drawableRect.inset(_borderWidth, _borderWidth);
        }
        _drawableRadius = Math.min(_drawableRect.height() / 2.0f, _drawableRect.width() / 2.0f);

        _shaderMatrix.set(null);

        float scale;
        float dx = 0;
        float dy = 0;

        // Cross-multiplied aspect ratio test: a relatively wider bitmap is scaled to the
        // rectangle's height and centered horizontally, otherwise to its width and centered
        // vertically, so it always covers the rectangle. Example: 200 by 100 into 92 by 72 gives
        // 14400 > 9200, scale 0.72, scaled width 144, dx = -26.
        if (_bitmapWidth * _drawableRect.height() > _drawableRect.width() * _bitmapHeight) {
            scale = _drawableRect.height() / (float) _bitmapHeight;
            dx = (_drawableRect.width() - _bitmapWidth * scale) * 0.5f;
        } else {
            scale = _drawableRect.width() / (float) _bitmapWidth;
            dy = (_drawableRect.height() - _bitmapHeight * scale) * 0.5f;
        }

        _shaderMatrix.setScale(scale, scale);
        // The centering offset is snapped to whole pixels and shifted by the rectangle's origin,
        // so the image sits inside the inset area.
        _shaderMatrix.postTranslate((int) (dx + 0.5f) + _drawableRect.left, (int) (dy + 0.5f) + _drawableRect.top);

        _bitmapShader.setLocalMatrix(_shaderMatrix);

        invalidate();
    }
}
