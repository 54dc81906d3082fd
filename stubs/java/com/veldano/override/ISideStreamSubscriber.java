package com.veldano.override;

/**
 * Stand-in for the media server's side-stream subscriber type.
 */
public interface ISideStreamSubscriber {
}
