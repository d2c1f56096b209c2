/*
 * Abstract base class with only an empty public constructor.
 */
package yo.app;

public abstract class BaseApp {

    public BaseApp() {

    }

}
