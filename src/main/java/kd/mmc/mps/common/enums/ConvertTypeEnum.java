/*
 * Conversion type of a status rule's matchentry/writeentry row: how the destination field of the
 * order pool record gets its value.
 */
package kd.mmc.mps.common.enums;

public enum ConvertTypeEnum {
    /** 按源字段取值 */
    BY_SOURCEFIELD("A");

    private final String value;

    ConvertTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
