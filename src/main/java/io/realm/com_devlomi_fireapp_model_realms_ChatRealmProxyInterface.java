package io.realm;

import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.model.realms.User;

// Generated accessor interface of Chat.
public interface com_devlomi_fireapp_model_realms_ChatRealmProxyInterface {
    String o();

    void l(String chatId);

    Message j1();

    void M1(Message lastMessage);

    String h0();

    void g0(String lastMessageTimestamp);

    boolean N1();

    void C0(boolean muted);

    int f0();

    void t1(int unReadCount);

    String s0();

    void O0(String firstUnreadMessageId);

    int J0();

    void R1(int notificationId);

    RealmList N0();

    void I0(RealmList messages);

    User realmGet$user();

    void realmSet$user(User user);
}
