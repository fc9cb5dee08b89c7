package org.weldavel.taskforceheroes;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
