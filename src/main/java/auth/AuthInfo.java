package auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of a successful authentication, as the authentication listener receives it from the
 * service broker. Nothing reads anything from it, so it carries no fields.
 */
public class AuthInfo implements Parcelable {

    public static final Creator<AuthInfo> CREATOR = new Creator<AuthInfo>() {
        @Override
        public AuthInfo createFromParcel(Parcel in) {
            // No fields are written, so the parcel is not read and an empty instance is returned.
            return new AuthInfo();
        }

        @Override
        public AuthInfo[] newArray(int size) {
            return new AuthInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
