package com.privara.driverecorder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.privara.encoder.CIH_MediaVideoEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera preview: the camera's frames are drawn through a texture, fitted to the view by the
 * scale mode, and each preview frame goes to the video encoder while one is set.
 */
public class Dr_CameraGLView extends GLSurfaceView implements Camera.PreviewCallback {
	private static final String TAG = "Dr_CameraGLView";
	// scale modes: 0 stretch to the view, 1 keep the aspect inside it, 2 keep the aspect and fill it
	private static final int SCALE_STRETCH_FIT = 0;
	private static final int SCALE_KEEP_ASPECT = 1;

	private Camera mCamera;
	private int mCameraId = 0;
	private int mVideoWidth = 320;
	private int mVideoHeight = 240;
	private int mScaleMode = SCALE_STRETCH_FIT;
	private int mSceneMode = 0;
	private SurfaceTexture mSurfaceTexture;
	private volatile CIH_MediaVideoEncoder mVideoEncoder;

	public Dr_CameraGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setRenderer(new CameraRenderer());
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	public void onPause() {
		releaseCamera();
		super.onPause();
	}

	public void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		if (mCamera != null) {
			mCamera.stopPreview();
			applyParameters();
			mCamera.startPreview();
		}
	}

	public int getScaleMode() {
		return mScaleMode;
	}

	public void setScaleMode(int mode) {
		mScaleMode = mode;
		requestRender();
	}

	/** 0 back camera, 1 front camera. */
	public void SwitchCamera(int cameraId) {
		mCameraId = cameraId;
		if (mCamera != null) {
			releaseCamera();
			openCamera();
		}
	}

	/** 0 normal, 1 night scene, where the camera offers it. */
	public void ScenePreview(int sceneMode) {
		mSceneMode = sceneMode;
		if (mCamera != null) applyParameters();
	}

	public void setVideoEncoder(CIH_MediaVideoEncoder encoder) {
		mVideoEncoder = encoder;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		CIH_MediaVideoEncoder encoder = mVideoEncoder;
		if (encoder != null) encoder.encodeFrame(data);
	}

	private void openCamera() {
		if (mCamera != null) return;
		try {
			mCamera = Camera.open(mCameraId);
			applyParameters();
			mCamera.setPreviewCallback(this);
			if (mSurfaceTexture != null) mCamera.setPreviewTexture(mSurfaceTexture);
			mCamera.startPreview();
		} catch (RuntimeException | IOException e) {
			Log.e(TAG, "openCamera:", e);
			releaseCamera();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void applyParameters() {
		Camera.Parameters params = mCamera.getParameters();
		params.setPreviewSize(mVideoWidth, mVideoHeight);
		String scene = mSceneMode == 1 ? Camera.Parameters.SCENE_MODE_NIGHT : Camera.Parameters.SCENE_MODE_AUTO;
		List<String> scenes = params.getSupportedSceneModes();
		if (scenes != null && scenes.contains(scene)) params.setSceneMode(scene);
		mCamera.setParameters(params);
	}

	/** Hands the preview texture, made on the GL thread, to the camera. */
	private void attachTexture(final SurfaceTexture texture) {
		post(new Runnable() {
			@Override
			public void run() {
				mSurfaceTexture = texture;
				if (mCamera == null) return;
				try {
					mCamera.stopPreview();
					mCamera.setPreviewTexture(texture);
					mCamera.startPreview();
				} catch (IOException e) {
					Log.e(TAG, "setPreviewTexture:", e);
				}
			}
		});
	}

	private class CameraRenderer implements Renderer, SurfaceTexture.OnFrameAvailableListener {
		private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n"
				+ "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\nvarying vec2 vTexCoord;\n"
				+ "void main() {\n gl_Position = aPosition;\n vTexCoord = (uTexMatrix * aTexCoord).xy;\n}\n";
		private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\nuniform samplerExternalOES sTexture;\nvarying vec2 vTexCoord;\n"
				+ "void main() {\n gl_FragColor = texture2D(sTexture, vTexCoord);\n}\n";
		private final FloatBuffer mQuad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer().put(new float[] {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1});
		private final float[] mTexMatrix = new float[16];
		private SurfaceTexture mTexture;
		private int mProgram;
		private int mViewWidth;
		private int mViewHeight;

		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			int[] tex = new int[1];
			GLES20.glGenTextures(1, tex, 0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			mProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
			GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
			GLES20.glLinkProgram(mProgram);
			mTexture = new SurfaceTexture(tex[0]);
			mTexture.setOnFrameAvailableListener(this);
			attachTexture(mTexture);
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			mViewWidth = width;
			mViewHeight = height;
		}

		@Override
		public void onDrawFrame(GL10 unused) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			mTexture.updateTexImage();
			mTexture.getTransformMatrix(mTexMatrix);
			int width = mViewWidth;
			int height = mViewHeight;
			if (mScaleMode != SCALE_STRETCH_FIT) {
				float scaleX = (float) mViewWidth / mVideoWidth;
				float scaleY = (float) mViewHeight / mVideoHeight;
				float scale = mScaleMode == SCALE_KEEP_ASPECT ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
				width = (int) (mVideoWidth * scale);
				height = (int) (mVideoHeight * scale);
			}
			GLES20.glViewport((mViewWidth - width) / 2, (mViewHeight - height) / 2, width, height);
			GLES20.glUseProgram(mProgram);
			GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
			int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
			int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
			mQuad.position(0);
			GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
			GLES20.glEnableVertexAttribArray(position);
			mQuad.position(2);
			GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
			GLES20.glEnableVertexAttribArray(texCoord);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}

		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			requestRender();
		}

		private int loadShader(int type, String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			return shader;
		}
	}
}
