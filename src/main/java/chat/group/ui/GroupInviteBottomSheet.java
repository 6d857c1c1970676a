/*
 * Bottom sheet for a group invite that opens in a "fetching group" state and is then switched by
 * the caller either to a loading state or to the group's details. The host context becomes the
 * listener on attach; the join button and any dismissal are reported to it, while cancel only
 * dismisses the sheet. Views are bound in onCreateView, so showLoading and showGroupInfo must run
 * after it or the fields are still null.
 */
package chat.group.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.model.realms.Group3;
import com.devlomi.fireapp.model.realms.User;
import com.devlomi.fireapp.utils.MyApp;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.two3four.R;

import app.adapters.PartialGroupUserAdapter;

import app.transfer.ContactUtils;

public class GroupInviteBottomSheet extends BottomSheetDialogFragment {
    private RecyclerView participantsList;
    private Button cancelButton;
    private Button joinButton;
    private TextView participantsCountText;
    private TextView groupNameText;
    private TextView creatorText;
    private ImageView groupIcon;
    private Group fetchingGroup;
    private Group infoGroup;
    private TextView fetchingText;

    /**
     * Null until onAttach runs; both callbacks check it before use.
     */
    GroupInviteListener listener;
    public interface GroupInviteListener {
        void onJoinClicked();
        void onDismiss();
    }

    private void bindViews(View view) {
        fetchingText = view.findViewById(R.id.tv_fetching_group);
        fetchingGroup = view.findViewById(R.id.cgroup_fetching);
        joinButton = view.findViewById(R.id.btn_join_group);
        cancelButton = view.findViewById(R.id.btn_cancel);
        participantsList = view.findViewById(R.id.rv);
        participantsCountText = view.findViewById(R.id.tv_participants_count);
        groupIcon = view.findViewById(R.id.img_group_icon);
        groupNameText = view.findViewById(R.id.tv_group_name);
        creatorText = view.findViewById(R.id.tv_group_creator);
        infoGroup = view.findViewById(R.id.cgroup_group_info);
    }

    /**
     * The group name is always set, but creator, count, participant list and icon are filled only
     * when the user carries Group3 data; otherwise those views keep whatever they held.
     */
    public void showGroupInfo(User group, int memberSize) {
        fetchingGroup.setVisibility(View.GONE);
        infoGroup.setVisibility(View.VISIBLE);

        groupNameText.setText(group.getProperUserName());

        Group3 groupData = group.getGroup();
        if (groupData != null) {

            // Joins the created_by string, a space and the contact name looked up for the
            // creator's phone number.
            String createdByText = MyApp
                    .context()
                    .getResources()
                    .getString(R.string.created_by) + " " + ContactUtils.lookupContactName(groupData.getCreatedByPhone());
            creatorText.setText(createdByText);


            // The count comes from memberSize, not from the users list given to the adapter; for
            // example, 12 gives "12 " followed by the participants string.
            participantsCountText.setText(memberSize + " "+ MyApp
                    .context()
                    .getResources()
                    .getString(R.string.participants));

            // set participants list

            PartialGroupUserAdapter participantsListAdapter = new PartialGroupUserAdapter(groupData.getUsers(),
                    getContext());

            // Participants scroll horizontally in a single row.
            participantsList.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false));
            participantsList.setAdapter(participantsListAdapter);

            // set group icon

            try {
                // Any exception thrown while starting the icon load is printed and swallowed, so
                // the rest of the sheet still shows.
                Glide.with(getContext()).load(group.getPhoto()).into(groupIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host context implements
        // GroupInviteListener.
        listener = (GroupInviteListener) context;
    }

    /**
     * Switches from the info views back to the fetching views with the loading text.
     */
    public void showLoading() {
        infoGroup.setVisibility(View.GONE);
        fetchingGroup.setVisibility(View.VISIBLE);
        fetchingText.setText(MyApp.context().getResources().getString(R.string.loading));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.accept_invite_bottom_sheet, container, false);

        bindViews(v);

        // Initial state: fetching views with the fetching-group text, info hidden until
        // showGroupInfo.
        fetchingText.setText(MyApp.context().getResources().getString(R.string.fetching_group));

        fetchingGroup.setVisibility(View.VISIBLE);
        infoGroup.setVisibility(View.GONE);

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onJoinClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel has no callback of its own; the listener hears of it through onDismiss
                // below.
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal of the dialog, not only the one from cancel.
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDismiss();
    }
}
