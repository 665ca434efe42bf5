package com.pelvera.android.transitions;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), from fromDegrees to
 * toDegrees, seen in perspective. depthZ pushes the view away from the eye: with reverse false
 * the view starts depthZ away and comes forward to 0; with reverse true it starts at 0 and
 * recedes to depthZ. For example 0 to 90 degrees turns a page edge-on, 270 to 360 brings the
 * next one in from edge-on.
 */
public class Rotate3dAnimation extends Animation {
	private final float _fromDegrees;
	private final float _toDegrees;
	private final float _centerX;
	private final float _centerY;
	private final float _depthZ;
	private final boolean _reverse;
	private Camera _camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		_fromDegrees = fromDegrees;
		_toDegrees = toDegrees;
		_centerX = centerX;
		_centerY = centerY;
		_depthZ = depthZ;
		_reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		_camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = _fromDegrees + (_toDegrees - _fromDegrees) * interpolatedTime;
		float depth = _reverse ? _depthZ * interpolatedTime : _depthZ * (1.0f - interpolatedTime);

		final Matrix matrix = t.getMatrix();
		_camera.save();
		_camera.translate(0.0f, 0.0f, depth);
		_camera.rotateY(degrees);
		_camera.getMatrix(matrix);
		_camera.restore();

		// The camera turns about the origin; move the centre there and back.
		matrix.preTranslate(-_centerX, -_centerY);
		matrix.postTranslate(_centerX, _centerY);
	}
}
