/*
 * Stand-in of the host platform's out-parameter holder, for running the module outside the host.
 */
package kd.bos.dataentity;

public class RefObject<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
