/*
 * Host side of runtime permissions: it checks and requests permissions and registers observers
 * that are sent request results.
 */
package at.cynevo.voiceguidesdk.wifihugger;

public interface IPermissionHost {
    void registerObserver(IPermissionResultListener observer);
    void removeObserver(IPermissionResultListener observer);
    void requestPermissions(int requestCode, String[] permissions);
    boolean hasPermission(String permission);
}
