package app.adapters;

import android.content.Context;

import com.devlomi.fireapp.model.realms.User;

import io.realm.OrderedRealmCollection;

import java.util.List;

//adapter for the users objects of a new group
public class NewGroupUserAdapter extends ForwardAdapter {
    /**
     * All behaviour comes from ForwardAdapter; a group picker never uses the broadcast wording.
     */
    public NewGroupUserAdapter(OrderedRealmCollection<User> data, List<User> selectedItems, List<User> excludedItems, boolean autoUpdate, boolean updateOnModification, Context context, ForwardAdapter.ForwardSelectionListener listener) {
       super(data,selectedItems,excludedItems,false,autoUpdate,context,listener);
    }
}
