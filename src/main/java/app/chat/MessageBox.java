/*
 * Handles sending from a message box bound to its host activity's views. Typed text, a sticker, a
 * voice note or a picker or camera result each go through a MessageFactory.Builder for the fixed
 * recipient. The builder quotes whatever the host returns from getQuotedMessage, and each built
 * message goes by id and chat id to CallSignaling.sendMessage. Pickers and the camera start from
 * the host activity with request codes, so their results arrive only when the host forwards them
 * to onActivityResult, which routes each code to a send method. The record button also serves as
 * the send button: a text watcher switches its state as the input fills or empties. The recorder
 * and its target file stay in fields between the record view's start and finish callbacks.
 */
package app.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.aghajari.emojiview.listener.OnStickerActions;
import com.aghajari.emojiview.listener.PopupListener;
import com.aghajari.emojiview.search.AXEmojiSearchView;
import com.aghajari.emojiview.sticker.Sticker;
import com.aghajari.emojiview.view.AXEmojiPopup;
import com.codekidlabs.storagechooser.StorageChooser;
import com.devlomi.fireapp.activities.CameraActivity;
import com.devlomi.fireapp.activities.SelectContactNumbersActivity;
import com.devlomi.fireapp.activities.main.messaging.ChatActivity;
import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.model.realms.User;
import com.devlomi.fireapp.placespicker.Place;
import com.devlomi.fireapp.placespicker.PlacesPickerActivity;
import com.devlomi.fireapp.views.AnimButton;
import com.devlomi.fireapp.views.AttachmentView;
import com.devlomi.record_view.OnBasketAnimationEndListener;
import com.devlomi.record_view.OnRecordClickListener;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordView;
import com.two3four.R;
import com.wafflecopter.multicontactpicker.MultiContactPicker;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.base.BaseActivity;
import app.contacts.ContactGroup;
import app.media.MediaFileUtils;
import app.transfer.CallSignaling;
import app.transfer.ContactUtils;
import app.transfer.FileGenerator;
import app.transfer.FilePathUtils;
import app.transfer.FirebaseHelper;
import app.transfer.MediaPathResolver;
import app.transfer.MessageFactory;
import app.transfer.MessageTypes;
import app.transfer.FileUtils;
import app.transfer.UriListConverter;
import app.transfer.VersionUtils;
import keyboard.KeyboardUtils;
import manager.EmojiManager;
import omrecorder.AudioChunk;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.Recorder;
import providers.StickerProvider;
import utils.AudioSources;
import utils.SupportedTypes;

/**
 * The message box of a screen that sends to one user or group (the status reply sheet, the chat):
 * a text input with the emoji keyboard and its stickers, the attachment panel (camera, gallery
 * photo or video, document, audio file, location, contact) and the record button that sends a
 * voice note or, once text is typed, the text. Each kind is built by MessageFactory for the
 * recipient, quoting the host's quoted message, and sent through CallSignaling. The host's layout
 * holds the box's views (typing_layout, emoji_btn, et_message, img_attachment, camera_btn,
 * record_view, record_button, attachment_view) and hands its activity results to
 * {@link #onActivityResult}.
 */
public class MessageBox {

    /** What the box needs from its screen. */
    public interface Host {
        /** The message that a sent message quotes, or null. */
        Message getQuotedMessage();

        /** Called after each message sent from the box. */
        void onMessageSent();
    }

    /**
     * The host activity. Views are found through it. Pickers and the camera start from it, so
     * their results come back to it. Typing-state subscriptions join its disposables.
     */
    private final BaseActivity activity;
    /**
     * Every message is built for this recipient. Its uid and its group and broadcast flags also go
     * into each typing-state update.
     */
    private final User user;
    private final Host host;
    private AttachmentView attachmentView;
    private LinearLayout typingLayout;
    private ImageView emojiButton;
    private com.aghajari.emojiview.view.AXEmojiEditText messageInput;
    private AXEmojiPopup emojiPopup;
    private ImageView attachButton;
    private ImageView cameraButton;
    private RecordView recordView;
    private AnimButton recordButton;
    /**
     * Links the audio picker's start to its branch in onActivityResult, as 5491, 5517 and 7125 do
     * for the contact, number and location pickers.
     */
    private static final int PICK_AUDIO_REQUEST_CODE = 159;
    /** Request codes of the camera screen and the gallery picker (the status tab starts them too). */
    public static final int REQUEST_CAMERA = 4659;
    public static final int REQUEST_GALLERY = 4815;
    /**
     * The last voice note's formatted duration, set by finishVoiceRecording just before it sends.
     */
    String durationText = "";
    /**
     * Null until the first recording starts. finishVoiceRecording checks for null before it stops
     * the recorder.
     */
    Recorder audioRecorder;
    /**
     * The WAV file of the current recording. startVoiceRecording creates it, and
     * finishVoiceRecording then sends it or deletes it.
     */
    File recordFile;

    public MessageBox(BaseActivity activity, User user, Host host) {
        this.activity = activity;
        this.user = user;
        this.host = host;
        // The views come from the activity's current layout, so the host must set a content view
        // holding all of them before it builds the box.
        typingLayout = (LinearLayout) findViewById(R.id.typing_layout);
        emojiButton = (ImageView) findViewById(R.id.emoji_btn);
        messageInput = (com.aghajari.emojiview.view.AXEmojiEditText) findViewById(R.id.et_message);
        attachButton = (ImageView) findViewById(R.id.img_attachment);
        cameraButton = (ImageView) findViewById(R.id.camera_btn);
        recordView = (RecordView) findViewById(R.id.record_view);
        recordButton = (AnimButton) findViewById(R.id.record_button);
        attachmentView = (AttachmentView) findViewById(R.id.attachment_view);
        // This runs after the lookups because the emoji pager is bound to messageInput. It also
        // runs before the listeners that use emojiPopup are set.
        setupEmojiKeyboard();

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentView.show(v);
                KeyboardUtils.hideKeyboard(activity, messageInput);

            }
        });

        // Tapping the input returns to text entry: the emoji popup closes, and so does the
        // attachment panel if it is open.
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiPopup.dismiss();
                if (attachmentView.isShowing())
                    attachmentView.hide(attachButton);
            }
        });


        setupAttachments();
        cameraButton.setOnClickListener(this::onCameraClick);
        emojiButton.setOnClickListener(this::onEmojiClick);
        // setupRecordView installs the click that sends text. setupTextWatcher then decides
        // whether a tap on the button sends that text or the button records.
        setupRecordView();
        attachButton.setOnClickListener(this::onAttachClick);
        setupTextWatcher();
    }

    private View findViewById(int id) {
        return activity.findViewById(id);
    }

    /**
     * Every send from the box ends here: the emoji popup closes and the host is told.
     */
    private void onMessageSent() {
        emojiPopup.dismiss();
        host.onMessageSent();
    }

    /**
     * Closes the attachment panel when it is open; false when it was not.
     */
    public boolean closeAttachments() {
        if (attachmentView.isShowing())
            attachmentView.hide(attachButton);
        else
            return false;
        return true;
    }

    private void openContactPicker() {
        // The contacts picked here come back under 5491. onActivityResult turns them into a
        // number-choosing step before anything is sent.
        new MultiContactPicker.Builder(activity)
                .handleColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .bubbleColor(ContextCompat.getColor(activity, R.color.colorPrimary)).showPickerForResult(5491);
    }

    /**
     * Picks one file. Size is checked before type, so an oversized file of an unsupported type
     * shows only the too-big message.
     */
    private void openDocumentPicker() {
        StorageChooser chooser = new StorageChooser.Builder()
                .withActivity(activity)
                .withFragmentManager(activity.getFragmentManager())
                .allowCustomPath(true)
                .setType(StorageChooser.FILE_PICKER)
                .disableMultiSelect()
                .build();
        chooser.show();
        chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
            @Override
            public void onSelect(String s) {
                // The size is whole KB by integer division and is compared against
                // ChatActivity.MAX_FILE_SIZE as a KB figure. For example, a 1,536-byte file counts
                // as 1 KB.
                int fileSizeInKB = Integer.parseInt(String.valueOf(new File(s).length() / 1024));
                String extensionFromPath = FilePathUtils.getExtension(s);

                //if file size is larger than the maximum allowed size
                if (fileSizeInKB > ChatActivity.MAX_FILE_SIZE)
                    Toast.makeText(activity, R.string.file_is_too_big, Toast.LENGTH_SHORT).show();
                else if (SupportedTypes.isSupported(extensionFromPath))
                    sendFile(s);
                else
                    Toast.makeText(activity, R.string.type_not_supported, Toast.LENGTH_SHORT).show();


            }
        });
    }

    /**
     * Static, so any activity can open it and then receives the result under REQUEST_GALLERY. At
     * most one image or video of the listed types can be chosen.
     */
    public static void openGalleryPicker(Activity activity) {
        Matisse.from(activity)
                .choose(MimeType.of(MimeType.MP4, MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.JPEG, MimeType.BMP, MimeType.PNG, MimeType.GIF))
                .countable(true)
                .maxSelectable(1)
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(REQUEST_GALLERY);
    }

    private void openLocationPicker() {
        // The chosen Place comes back under 7125 in the "place" extra.
        activity.startActivityForResult(new Intent(activity, PlacesPickerActivity.class), 7125);
    }

    private void openAudioPicker() {
        // Picks from the shared audio store. The chosen Uri comes back under
        // PICK_AUDIO_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, PICK_AUDIO_REQUEST_CODE);
    }


    private void requestReplyFocus() {
        // The focus request waits 100 ms on a Handler of the calling thread's looper, so it runs
        // after the layout switch that setReplyMode has just made.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
            }
        }, 100);
    }


    private void sendAudioFile(String path, String duration) {
        // The duration string goes in the builder's file-name slot, as in sendVoiceMessage. A null
        // build is reported as a space or permission problem, and nothing is sent.
        Message message = new MessageFactory.Builder(user, Message.TYPE_AUDIO)
                .setQuotedMessage(host.getQuotedMessage())
                .setFilePath(path)
                .setFileName(duration)
                .build();

        if (message == null) {
            Toast.makeText(activity, R.string.space_or_permissions_error_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        CallSignaling.sendMessage(activity, message.getMessageId(), message.getChatId());
        onMessageSent();

    }

    /**
     * buildAll may return null or contain null entries; those are skipped. onMessageSent runs
     * once per message.
     */
    private void sendContacts(List<ContactGroup> contactGroups) {
        List<Message> messages = new MessageFactory.Builder(user, Message.TYPE_CONTACT)
                .setQuotedMessage(host.getQuotedMessage())
                .setForwardedItems(contactGroups)
                .buildAll();

        if (messages != null) {
            for (Message message : messages) {
                if (message != null) {
                    CallSignaling.sendMessage(activity, message.getMessageId(), message.getChatId());
                    onMessageSent();
                }
            }
        }
    }

    /**
     * Documents are always built as local files, and only files that passed the size and type
     * checks in openDocumentPicker reach this method.
     */
    private void sendFile(String path) {
        Message message = new MessageFactory.Builder(user, Message.TYPE_FILE)
                .setQuotedMessage(host.getQuotedMessage())
                .setFilePath(path)
                .setLocalFile(true)
                .build();

        if (message != null) {
            CallSignaling.sendMessage(activity, message.getMessageId(), message.getChatId());
            onMessageSent();
        }
    }


    /**
     * localFile is true for a camera result, while the gallery path through sendImages passes
     * false.
     */
    private void sendImage(String path, boolean localFile) {

        Message message = new MessageFactory.Builder(user, Message.TYPE_IMAGE)
                .setQuotedMessage(host.getQuotedMessage())
                .setFilePath(path)
                .setLocalFile(localFile)
                .build();
        if (message != null) {
            CallSignaling.sendMessage(activity, message.getMessageId(), message.getChatId());
            onMessageSent();
        }
    }

    /**
     * Gallery images are built as not local. A failed build is skipped without a message.
     * onMessageSent runs once after the loop, even when no image was built.
     */
    private void sendImages(List<String> paths) {

        for (String path : paths) {
            Message message = new MessageFactory.Builder(user, Message.TYPE_IMAGE)
                    .setQuotedMessage(host.getQuotedMessage())
                    .setFilePath(path)
                    .setLocalFile(false)
                    .build();
            if (message != null) {
                CallSignaling.sendMessage(activity, message.getMessageId(), message.getChatId());
            }

        }
        onMessageSent();
    }


    /**
     * In the send state the button stops listening for record gestures, which leaves its taps to
     * the click listener that sends the typed text. The record state turns recording back on.
     */
    private void toggleRecordButton(boolean showSendButton) {

        if (showSendButton) {
            recordButton.goToState(AnimButton.STATE_SEND);
            recordButton.setListenForRecord(false);
        } else {
            recordButton.goToState(AnimButton.STATE_RECORD);
            recordButton.setListenForRecord(true);
        }

    }

    private void sendLocation(Place place) {
        Message message = new MessageFactory.Builder(user, Message.TYPE_LOCATION)
                .setQuotedMessage(host.getQuotedMessage())
                .setPlace(place)
                .build();

        if (message != null) {
            CallSignaling.sendMessage(activity, message.getMessageId(), message.getChatId());
            onMessageSent();
        }
    }


    private void sendTextMessage(String message) {

        // Input that is only whitespace is ignored and stays in the box.
        if (message.trim().isEmpty())
            return;

        //check message length
        if (message.getBytes().length > FirebaseHelper.MAX_MESSAGE_LENGTH) {
            // The limit counts bytes in the platform default charset, which is UTF-8 on Android,
            // so "é" counts as two. Text over the limit stays in the input.
            Toast.makeText(activity, R.string.message_is_too_long, Toast.LENGTH_SHORT).show();
            return;
        }

        // The popup closes before the build, even when the build returns null.
        emojiPopup.dismiss();
        Message msg = new MessageFactory.Builder(user, Message.TYPE_TEXT)
                .setQuotedMessage(host.getQuotedMessage())
                .setCaption(message)
                .build();

        if (msg != null) {
            CallSignaling.sendMessage(activity, msg.getMessageId(), msg.getChatId());
            // The input is cleared only once a message is built. Clearing it also fires the text
            // watcher, which switches the button back to record.
            messageInput.setText("");

            onMessageSent();

        }
    }


    /**
     * The sticker page calls this with a sticker's stored file path. Stickers are not built as
     * local files and carry no caption.
     */
    private void sendSticker(String path) {
        Message message = new MessageFactory.Builder(user, Message.TYPE_STICKER)
                .setQuotedMessage(host.getQuotedMessage())
                .setFilePath(path)
                .build();

        if (message != null) {
            CallSignaling.sendMessage(activity, message.getMessageId(), message.getChatId());
            onMessageSent();
        }
    }

    /**
     * Camera results arrive here with localFile true. The activity is passed to the builder as the
     * context.
     */
    private void sendVideo(String path, boolean localFile) {
        Message message = new MessageFactory.Builder(user, Message.TYPE_VIDEO)
                .setQuotedMessage(host.getQuotedMessage())
                .setLocalFile(localFile)
                .setFilePath(path)
                .setContext(activity)
                .build();

        if (message != null) {
            CallSignaling.sendMessage(activity, message.getMessageId(), message.getChatId());
            onMessageSent();
        }
    }


    /**
     * Unlike sendImages, these are type 5 messages and onMessageSent runs per successful
     * message.
     */
    private void sendVideos(List<String> paths) {
        for (String path : paths) {
            Message message = new MessageFactory.Builder(user, Message.TYPE_VIDEO)
                    .setQuotedMessage(host.getQuotedMessage())
                    .setFilePath(path)
                    .setContext(activity)
                    .build();
            if (message != null) {
                CallSignaling.sendMessage(activity, message.getMessageId(), message.getChatId());
                onMessageSent();
            }
        }
    }

    private void startVoiceRecording() {
        // The file is created before the recorder because OmRecorder.wav writes into it. The chunk
        // listener does nothing, so recording does no work per chunk.
        recordFile = FileGenerator.generateFile(Message.TYPE_VOICE);

        PullTransport.Default transport = new PullTransport.Default(AudioSources.getAudioSource(), new PullTransport.OnAudioChunkPulledListener() {
            @Override
            public void onAudioChunkPulled(AudioChunk audioChunk) {

            }
        });

        //prepare to recod
        audioRecorder = OmRecorder.wav(transport, recordFile);
        // Recording starts 575 ms after the record view's onStart. audioRecorder is already set by
        // then, so a finish or cancel inside that window still finds it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //record
                audioRecorder.startRecording();


            }
        }, 575);
    }

    private void sendVoiceMessage(String path, String duration) {

        Message message = new MessageFactory.Builder(user, Message.TYPE_VOICE)
                .setQuotedMessage(host.getQuotedMessage())
                .setFilePath(path)
                .setFileName(duration)
                .build();

        if (message != null) {
            CallSignaling.sendMessage(activity, message.getMessageId(), message.getChatId());
            onMessageSent();
        }
    }

    /**
     * True shows the typing layout and hides the record view. False is the recording look, with
     * the record view in the typing layout's place.
     */
    private void setReplyMode(boolean replyMode) {

        if (replyMode) {
            recordView.setVisibility(View.GONE);

            typingLayout.setVisibility(View.VISIBLE);
        } else {
            recordView.setVisibility(View.VISIBLE);

            typingLayout.setVisibility(View.GONE);
        }


    }


    private void setupAttachments() {
        // onAttachmentClick routes each panel item by its view id.
        attachmentView.setOnAttachmentClick(attachment -> onAttachmentClick(attachment));
    }


    private void setupEmojiKeyboard() {
        // The emoji page is added first; that is why emojiPager.getPage(0) is checked for search support
        // below.
        com.aghajari.emojiview.view.AXEmojiPager emojiPager = new com.aghajari.emojiview.view.AXEmojiPager(activity);
        //add to the EmojiView
        emojiPager.addPage(new com.aghajari.emojiview.view.AXEmojiView(activity), R.drawable.ic_insert_emoticon_white);
        emojiPager.setEditText(messageInput);
        emojiPager.setSwipeWithFingerEnabled(true);
        //setup search feature in emoji panel
        emojiPager.setLeftIcon(R.drawable.ic_search);
        // StickerProvider supplies the stickers under the "stickers" key, and they form the
        // pager's second page.
        com.aghajari.emojiview.view.AXStickerView stickersEmojiView = new com.aghajari.emojiview.view.AXStickerView(activity, "stickers", new StickerProvider(activity));
        emojiPager.addPage(stickersEmojiView, R.drawable.ic_sticker);
        stickersEmojiView.setOnStickerActionsListener(new OnStickerActions() {
            @Override
            public boolean onLongClick(View view, Sticker sticker, boolean isRecent) {
                return false;
            }

            @Override
            public void onClick(View view, Sticker sticker, boolean isRecent) {
                try {
                    // A sticker's data is used as a file path, and a sticker whose file no longer
                    // exists is skipped. If the data is not a string, or the send throws, the
                    // error is printed and dropped.
                    String filePath = (String) sticker.getData();
                    if (new File(filePath).exists()) {
                        sendSticker(filePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        // emojiButton toggles this popup, and every send dismisses it.
        emojiPopup = new AXEmojiPopup(emojiPager);

        emojiPopup.setPopupListener(new PopupListener() {
            @Override
            public void onKeyboardOpened(int keyBoardHeight) {
            }

            @Override
            public void onKeyboardClosed() {

            }


            @Override
            public void onDismiss() {
                // The button shows the emoticon while the popup is hidden and the keyboard icon
                // while the popup is up.
                emojiButton.setImageResource(R.drawable.ic_insert_emoticon_black);
            }

            @Override
            public void onShow() {
                emojiButton.setImageResource(R.drawable.ic_baseline_keyboard_24);
            }
        });

        // Search is set up only when page 0 is an emoji view. After that, a footer click that
        // comes in selected opens the search view over the popup.
        if (EmojiManager.isEmojiView(emojiPager.getPage(0))) {
            emojiPopup.setSearchView(new AXEmojiSearchView(activity, emojiPager.getPage(0)));


            emojiPager.setOnFooterItemClicked(new com.aghajari.emojiview.view.AXEmojiPager.OnFooterItemClicked() {
                @Override
                public void onClick(View view, boolean selected) {
                    if (selected) {
                        emojiPopup.showSearchView();
                    }
                }
            });
        }
    }


    /**
     * Like openGalleryPicker, any activity can call this, and that activity receives the result
     * under REQUEST_CAMERA.
     */
    public static void openCamera(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CameraActivity.class), REQUEST_CAMERA);
    }

    private void finishVoiceRecording(boolean cancel, long millis) {

        // Errors from stopping are printed and ignored, so the file is still sent or deleted
        // afterward.
        try {
            if (audioRecorder != null) {
                audioRecorder.stopRecording();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancel deletes the file. Otherwise the elapsed milliseconds are formatted by
        // MessageTypes.formatDuration, stored in durationText, and sent with the file's path.
        if (cancel) {
            recordFile.delete();
        } else {
            durationText = MessageTypes.formatDuration((int) millis);
            sendVoiceMessage(recordFile.getPath(), durationText);
        }

    }

    private void setupRecordView() {
        recordView.setCancelBounds(0);

        recordView.setSlideToCancelArrowColor(ContextCompat.getColor(activity, R.color.iconTintColor));

        recordView.setCounterTimeColor(ContextCompat.getColor(activity, R.color.colorText));

        recordView.setSlideToCancelTextColor(ContextCompat.getColor(activity, R.color.colorText));

        // Links the button to the record view; the button's gestures reach the OnRecordListener
        // set below.
        recordButton.setRecordView(recordView);


        recordButton.setOnRecordClickListener(new OnRecordClickListener() {

            @Override
            public void onClick(View view) {
                // This runs only while the button is not listening for record, which the text
                // watcher sets once the input holds non-blank text.
                String text = messageInput.getText().toString();
                sendTextMessage(text);
            }
        });


        // Each callback sends a typing-state update for the recipient and adds it to the
        // activity's disposables. The value 2 goes out on start, and 0 goes out on each way a
        // recording ends.
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onFinish(long recordTime) {
                // recordTime is the elapsed milliseconds, and finishVoiceRecording turns it into
                // the voice note's duration after the typing layout is back.
                setReplyMode(true);

                //send paused signal
                activity.getDisposables().add(activity.getFireManager()
                        .updateTypingState(user.getUid(), 0, user.isGroupBool(), user.isBroadcastBool())
                        .subscribe());

                //finish voice record
                finishVoiceRecording(false, recordTime);

                requestReplyFocus();
            }

            @Override
            public void onStart() {
                // The record view takes the typing layout's place for the whole recording.
                setReplyMode(false);
                //send recording signal
                activity.getDisposables().add(activity.getFireManager()
                        .updateTypingState(user.getUid(), 2, user.isGroupBool(), user.isBroadcastBool())
                        .subscribe());

                //voice record start
                startVoiceRecording();


            }

            // Unlike onFinish and onLessThanSecond, this leaves the layout as it is. The basket
            // animation end listener below switches it back to typing and requests focus.
            @Override
            public void onCancel() {
                //voice record cancelled
                finishVoiceRecording(true, -1);

                //send paused signal
                activity.getDisposables().add(activity.getFireManager()
                        .updateTypingState(user.getUid(), 0, user.isGroupBool(), user.isBroadcastBool())
                        .subscribe());

            }

            @Override
            public void onLessThanSecond() {
                // A press that is too short discards the file, just as cancel does. It passes -1,
                // which the cancel branch never reads.
                Toast.makeText(activity, R.string.voice_message_is_short_toast, Toast.LENGTH_SHORT).show();

                setReplyMode(true);

                //send paused signal
                activity.getDisposables().add(activity.getFireManager()
                        .updateTypingState(user.getUid(), 0, user.isGroupBool(), user.isBroadcastBool())
                        .subscribe());

                //finish voice record
                finishVoiceRecording(true, -1);

                requestReplyFocus();
            }

        });

        recordView.setOnBasketAnimationEndListener(new OnBasketAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // Restores the typing layout and input focus once the basket animation ends.
                setReplyMode(true);
                requestReplyFocus();
            }
        });
    }


    private void setupTextWatcher() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // The trimmed length decides the button: "hi" shows send, and "   " or empty text
                // shows record.
                if (string.trim().length() > 0) {
                    toggleRecordButton(true);

                } else if (string.trim().length() == 0) {
                    toggleRecordButton(false);
                }
            }
        });

    }


    private void onAttachmentClick(int itemId) {
        // Each panel item starts a picker or the camera, and an id not listed here does nothing.
        switch (itemId) {
            case R.id.attachment_camera:
                openCamera(activity);
                break;
            case R.id.attachment_gallery:
                openGalleryPicker(activity);
                break;
            case R.id.attachment_location:
                openLocationPicker();
                break;
            case R.id.attachment_document:
                openDocumentPicker();
                break;
            case R.id.attachment_contact:
                openContactPicker();
                break;
            case R.id.attachment_audio:
                openAudioPicker();
                break;
        }
    }



    private void onCameraClick(View v) {
        openCamera(activity);
    }

    private void onEmojiClick(View v) {
        emojiPopup.toggle();
    }

    private void onAttachClick(View v) {
        attachmentView.show(v);
        KeyboardUtils.hideKeyboard(activity, messageInput);
    }

    /**
     * The results of the pickers and the camera that the box started.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*RESULT FROM MULTI IMAGE OR VIDEO PICKER*/
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {

            //result as uris
            if (VersionUtils.hasScopedStorage()) {
                // On scoped storage the results are Uris, sent as their strings. The first Uri's
                // type decides image or video for the whole list, and a null answer from isImage
                // counts as video.
                List<Uri> result = Matisse.obtainResult(data);

                // An empty selection returns without sending anything.
                if (result.isEmpty())
                    return;

                List<String> stringList = UriListConverter.toStringList(result);

                //check if first item is image or not
                //which mean all other items will be also images or videos
                boolean isImage = Boolean.TRUE.equals(MediaFileUtils.INSTANCE.isImage(activity, result.get(0)));

                if (isImage)
                    sendImages(stringList);
                else
                    sendVideos(stringList);


                return;
            }

            //START RESULT AS FILE PATHS
            List<String> stringList = Matisse.obtainPathResult(data);

            // Any path that fails FileUtils.isValidPath stops the whole result with one toast, and
            // nothing is sent.
            for (String file : stringList) {

                if (!FileUtils.isValidPath(file)) {
                    Toast.makeText(activity, R.string.image_video_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The first path decides video or image for the whole list. When the picker came from
            // openGalleryPicker, the list holds only the one chosen item.
            String firstItem = stringList.get(0);
            boolean isVideo = FileUtils.isVideo(firstItem);

            if (isVideo)
                sendVideos(stringList);
            else {
                sendImages(stringList);

            }
            ///END RESULT AS FILE PATHS


        }


        /*RESULT FROM AUDIO PICKER*/
        else if (requestCode == PICK_AUDIO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            Uri audioUri = data.getData();

            // audioParams[0] is the resolved path and audioParams[1] the duration. A null duration
            // means the audio could not be resolved.
            String[] audioParams = MediaPathResolver.getAudioInfo(activity, audioUri);

            // A null duration means the audio could not be resolved, and a toast is shown.
            // Otherwise the Uri string is sent on scoped storage and the resolved path before it.
            if (audioParams[1] != null) {
                String path;

                if (VersionUtils.hasScopedStorage())
                    path = audioUri.toString();
                else
                    path = audioParams[0];


                sendAudioFile(path, audioParams[1]);
            } else {
                Toast.makeText(activity, R.string.could_not_get_audio_file, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CAMERA && resultCode != CameraActivity.RESULT_ERROR) {
            // Every camera result code except RESULT_ERROR reaches this branch. Only RESULT_PHOTO
            // and RESULT_VIDEO send anything, each as a local file at EXTRA_PATH_RESULT.
            if (resultCode == CameraActivity.RESULT_PHOTO) {
                //take path and send it
                sendImage(data.getStringExtra(CameraActivity.EXTRA_PATH_RESULT), true);
            } else if (resultCode == CameraActivity.RESULT_VIDEO) {
                //take path and send it
                sendVideo(data.getStringExtra(CameraActivity.EXTRA_PATH_RESULT), true);

            }
        } else if (requestCode == 5491 && resultCode == Activity.RESULT_OK) {
            // Contacts take two steps. The picked contacts become ContactGroups and go to
            // SelectContactNumbersActivity under "contactList", whose result returns under 5517
            // with the same key.
            List<ContactGroup> contacts = ContactUtils.resultsToContacts(MultiContactPicker.obtainResult(data));

            Intent intent = new Intent(activity, SelectContactNumbersActivity.class);
            intent.putParcelableArrayListExtra("contactList", (ArrayList) contacts);
            activity.startActivityForResult(intent, 5517);

        } else if (requestCode == 5517 && resultCode == Activity.RESULT_OK) {
            // The chosen numbers come back as ContactGroups, and sendContacts may turn them into
            // several messages.
            List<ContactGroup> contactModels = data.getParcelableArrayListExtra("contactList");
            sendContacts(contactModels);
        } else if (requestCode == 7125 && resultCode == Activity.RESULT_OK) {
            // The location picker's Place is read from the "place" extra and sent as one location
            // message.
            sendLocation((Place) data.getParcelableExtra("place"));

        }
    }
}
