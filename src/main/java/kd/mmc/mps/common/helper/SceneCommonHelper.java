/*
 * Shared helpers of the scene configuration plug-ins.
 */
package kd.mmc.mps.common.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;

public class SceneCommonHelper {

    /**
     * 字段的显示名称，元数据中没有该字段或名称为空时返回字段标识。
     */
    public static String getFieldDisplayName(MainEntityType type, String field) {
        // A field missing from the type's field map, or one without a display name, falls back to
        // its key. A blank name in the current locale falls back the same way.
        IDataEntityProperty property = type.getAllFields().get(field);
        if (property == null || property.getDisplayName() == null) {
            return field;
        }
        String name = property.getDisplayName().getLocaleValue();
        return StringUtils.isBlank(name) ? field : name;
    }
}
