/*
 * Stand-in of the host platform's base data service, for running the module outside the host: the
 * base data an org may use is the data it created.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
