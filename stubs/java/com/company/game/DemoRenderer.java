// Stand-in for the GameMaker runtime's renderer, which draws the game through native code that is
// not in this repository. It reports "Process" once it has its surface and clears each frame.
package com.company.game;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DemoRenderer implements GLSurfaceView.Renderer
{
	public static String m_state = "Startup";

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		m_state = "Process";
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
