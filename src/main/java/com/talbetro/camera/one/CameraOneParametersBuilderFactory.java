/*
 * Makes a CameraOneParametersBuilder for the camera last passed to setCamera, which must be called
 * first because the builder reads that camera's parameters when constructed.
 */
package com.talbetro.camera.one;

import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.parameter.ParametersBuilderFactory;

class CameraOneParametersBuilderFactory implements ParametersBuilderFactory {
	private CameraOneCamera camera;

	public void setCamera(CameraOneCamera camera) {
		this.camera = camera;
	}

	@Override
	public ParametersBuilder create() {
		return new CameraOneParametersBuilder(camera);
	}
}
