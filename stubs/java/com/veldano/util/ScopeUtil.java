package com.veldano.util;

import org.red5.server.api.scope.IScope;

/**
 * Stand-in for the media server's scope helper.
 */
public class ScopeUtil {

	/**
	 * The child scope at the slash-separated path below the scope, or null.
	 */
	public static IScope resolveScope(IScope scope, String path) {
		IScope result = scope;
		for (String name : path.split("/")) {
			if (result == null) {
				return null;
			}
			if (!name.isEmpty()) {
				result = result.getScope(name);
			}
		}
		return result;
	}

}
