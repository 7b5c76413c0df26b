/*
 * Stand-in of the host platform's operation result, for running the module outside the host:
 * success, a message, and the validation and error messages with their level and bill pk.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void addInfo(String text, ErrorLevel level, Object pk) {
        infos.add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return text;
            }

            @Override
            public ErrorLevel getLevel() {
                return level;
            }

            @Override
            public Object getPkValue() {
                return pk;
            }
        });
    }
}
