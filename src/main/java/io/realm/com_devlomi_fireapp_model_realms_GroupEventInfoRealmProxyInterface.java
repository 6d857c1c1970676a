/*
 * Declares the Realm get and set pairs of GroupEventInfo: the group id, an int type and a linked
 * GroupEvent.
 */
package io.realm;

import com.devlomi.fireapp.model.realms.GroupEvent;

// Generated accessor interface of GroupEventInfo.
public interface com_devlomi_fireapp_model_realms_GroupEventInfoRealmProxyInterface {
    void realmSet$groupId(String groupId);

    GroupEvent realmGet$event();

    String realmGet$groupId();

    int realmGet$type();

    void realmSet$type(int type);

    void realmSet$event(GroupEvent event);
}
