package io.realm;

import com.devlomi.fireapp.model.realms.GroupEvent;

// Generated accessor interface of GroupEventInfo.
public interface com_devlomi_fireapp_model_realms_GroupEventInfoRealmProxyInterface {
    void G(String groupId);

    GroupEvent T0();

    String V();

    int realmGet$type();

    void realmSet$type(int type);

    void z0(GroupEvent event);
}
