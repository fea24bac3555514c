package dk.alnolin.devicesdk.unity;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Utility to invoke methods in the Unity C# wrapper.
 */
public class UnityInvoker {
    
    private WrapperSerialization wrapperSerialization;
    
    private Method sendMessageMethod;
    
    /**
     * Initializes the invoker.
     *
     * This will locate the UnityPlayer#UnitySendMessage(String, String, String) method from the Unity
     * Player JAR and prepare all necessary objects.
     *
     * @throws RuntimeException If the Unity send message method cannot be loaded.
     */
    public UnityInvoker() {
        // This invoker's own serializer turns payload maps into the JSON string sent to Unity.
        this.wrapperSerialization = new WrapperSerialization();
        
        // Get the UnityPlayer#UnitySendMessage method from Unity Player JAR
        //
        // This is a static method, so no target object needs to be provided.
        
        try {
            // The class is looked up by name, so this code compiles without the Unity player
            // library. Looking it up here means a missing class fails at construction instead of
            // on the first event.
            Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            this.sendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            Log.e("LEGODeviceSDK", "Failed to initialize UnityInvoker - invoking Unity methods will not be possible: " + e.toString());
            // Rethrown so that no invoker exists with a null sendMessageMethod.
            throw new RuntimeException("Failed to initialize UnityInvoker", e);
        }
    }
    
    // Methods
    
    /**
     * Invokes a method in the Unity wrapper.
     *
     * @param methodName The method name to invoke.
     * @param data The data to contain in the method call, or null for no data.
     */
    public void invokeMethod(String methodName, Map<String, Object> data) {
        // Logs the full payload on every call, including high-rate sensor updates.
        Log.d("LEGODeviceSDK", "Invoke Unity method: " + methodName + " with data: " + (data != null ? data : "(none)"));

        // UnitySendMessage takes a GameObject name, a method name and one string. The C# side
        // therefore needs a GameObject called "LEGODeviceManager" with a method named methodName.
        // Null data is sent as an empty string, and invoke failures are logged but not rethrown.
        try {
            // The data is passed to Unity as a JSON string
            sendMessageMethod.invoke(null, "LEGODeviceManager", methodName, data != null ? wrapperSerialization.mapToJSONString(data) : "");
        } catch (Exception e) {
            Log.e("LEGODeviceSDK", "Failed to invoke Unity method " + methodName + ": " + e.toString());
            e.printStackTrace();
        }
    }
}
