package yo.skyeraser.ui.fragment;

/**
 * The sky eraser's host keeps the params its screens set (a landscape updated, the new landscape's
 * id) and hands them back with its result.
 */
public interface ParamsHost {
	boolean getBooleanParam(String name, boolean defaultValue);

	void putBooleanParam(String name, boolean value);

	void putStringParam(String name, String value);

	default void putParam(String name, boolean value) {
		putBooleanParam(name, value);
	}

	default void putParam(String name, String value) {
		putStringParam(name, value);
	}
}
