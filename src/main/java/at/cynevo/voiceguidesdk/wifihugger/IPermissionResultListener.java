/*
 * Receives a permission request's code, the permissions requested and their grant results.
 */
package at.cynevo.voiceguidesdk.wifihugger;

public interface IPermissionResultListener
{
    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
