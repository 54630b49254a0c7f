/* Stand-in for the host platform (kd.bos): the client side of a view, told to run methods of its controls. */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
