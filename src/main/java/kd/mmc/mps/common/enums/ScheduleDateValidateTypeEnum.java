/*
 * Schedule date validation type, the module setting mps_param.datevalidatetype. CANBEFORE ("A")
 * lets a plan be dated before today without any message, FORCE ("B") blocks the save of such a
 * plan; any other value ("C", or no setting at all) only shows an Info message.
 */
package kd.mmc.mps.common.enums;

public enum ScheduleDateValidateTypeEnum {
    /** 允许早于当前日期，不校验 */
    CANBEFORE("A"),
    /** 强制校验，阻止保存 */
    FORCE("B");

    private final String value;

    ScheduleDateValidateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
