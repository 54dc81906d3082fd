/*
 * Base cluster message: an ObjectMap of Object keys to Object values.
 */
package com.veldano.cluster.plugin.message;

import org.red5.io.utils.ObjectMap;

public class BaseClusterMessage extends ObjectMap<Object, Object> {

	private static final long serialVersionUID = 2644819744512471655L;

}
