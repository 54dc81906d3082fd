package com.veldano.override.internal;

import org.red5.server.api.scope.IScope;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;

/**
 * Stand-in for the media server's side-stream factory: asked for a side stream each time a
 * stream is published.
 */
public interface SideStreamFactory {

	ISideStream create(IScope scope, String streamName, ProStream stream) throws Exception;

}
