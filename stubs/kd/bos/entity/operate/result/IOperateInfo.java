/* Stand-in for the host platform (kd.bos): one error of an operation. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
