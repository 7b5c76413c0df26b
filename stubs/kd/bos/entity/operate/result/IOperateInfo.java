/*
 * Stand-in of the host platform's operation message, for running the module outside the host.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    String getMessage();

    ErrorLevel getLevel();

    Object getPkValue();
}
