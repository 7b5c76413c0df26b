/*
 * Stand-in of the host platform's user service, for running the module outside the host: the
 * runner's user, whose main org is the runner's org.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getUserMainOrgId(long userId) {
        return RequestContext.get().getOrgId();
    }
}
