/*
 * Pairs a message type with an Android Bundle that carries the payload: a result flag, an
 * operation message int, and strings and parcelable lists under caller-chosen keys. The
 * two-argument constructor keeps the given bundle itself, so writes through the message change the
 * caller's bundle.
 */
package unnamed;

import android.os.Bundle;

import com.milator.services.device.command.MessageType;

import java.util.ArrayList;
import java.util.List;

public class DeviceMessage {

    private final MessageType type;
    private final Bundle bundle;
    
    public DeviceMessage(MessageType t) {
        type = t;
        bundle = new Bundle();
    }
    
    public DeviceMessage(MessageType t, Bundle b) {
        type = t;
        bundle = b; 
    }
    
    public Bundle getBundle() {
        return bundle;
    }    
    
    public String getString(String key) {
        return bundle.getString(key);
    }
    
    public void setOperationMessage(int message) {
        bundle.putInt("key_operation_message", message);
    }
    
    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    /**
     * The list must be an ArrayList, or the cast throws ClassCastException.
     */
    public void putList(String key, List value) {
        bundle.putParcelableArrayList(key, (ArrayList)value);
    }    
    
    public void setResult(boolean result) {
        bundle.putBoolean("key_operation_result", result);
    }
    
    public MessageType getType() {
        return type;
    }

    public List getList(String key) {
        return bundle.getParcelableArrayList(key);
    }
    
    /**
     * Returns false when the result key was never set; getOperationMessage likewise returns 0 for
     * an unset key.
     */
    public boolean isSuccess() {
        return bundle.getBoolean("key_operation_result");
    }    
    
    public int getOperationMessage() {
        return bundle.getInt("key_operation_message");
    }     
    
}
