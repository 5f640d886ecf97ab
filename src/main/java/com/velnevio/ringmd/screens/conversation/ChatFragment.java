/*
 * Shows the message thread with one other user: older history is fetched from MessageApi in pages,
 * and live messages arrive through RealtimeEventManager. onCreateView builds the views, starts the
 * first page load, registers the realtime listener and the upload-result broadcast receiver, and
 * creates the SoundPool. onDestroyView undoes all of that and nulls the view fields, so late
 * callbacks stop at stillShowing() or at null checks. Scrolling near the top calls
 * loadMoreIfNeeded, which fetches older pages keyed by lastMessageId. A picked file goes through
 * handlePickedFile, the preview dialog, an upload broadcast and sendAttachment, then ends in
 * sendMessage.
 */
package com.velnevio.ringmd.screens.conversation;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.FileUploader;
import app.api.MessageApi;
import app.api.NotificationService;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.listener.MessageListener;
import app.listener.RealtimeEventManager;
import app.util.AnalyticsTracker;
import app.util.FileUtils;
import app.util.NetworkMonitor;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.RingEditText;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.customview.coachmark.CircleHighlight;
import com.velnevio.ringmd.customview.coachmark.Highlight;
import com.velnevio.ringmd.customview.coachmark.RectangleHighlight;
import com.velnevio.ringmd.customview.dialog.BottomListDialogFragment;
import com.velnevio.ringmd.datamodel.model.AttachmentInfo;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.ResumeAwareActivity;
import com.velnevio.ringmd.screens.conversation.adapter.MessagesAdapter;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatFragment extends ResumeAwareActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Bundle key that newInstance writes the chat partner under and onCreate reads it back from.
	 */
	private static final String CHAT_USER = "X_USER";

	/**
	 * Request codes that openFilePicker uses, matched again in onRequestPermissionsResult and
	 * onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_READ_STORAGE = 71;
	private static final int REQUEST_TAKE_FILE = 74;

	private ProgressBar loadingProgress;

	private ListView messagesList;
	private RingEditText messageInput;
	private ProgressBar loadMoreProgress;
	private MessagesAdapter messageAdapter;
	private RealtimeEventManager messageManager;
	private LocalBroadcastManager broadcastManager;
	private RingTextView sendButton;
	private RingTextView timeText;
	private ImageView closeButton;
	/**
	 * Paging cursor: the id of the last message in the latest page, passed to loadMessagesForChat;
	 * 0 means start from the first page.
	 */
	private long lastMessageId = 0;
	/**
	 * Re-read in onCreateView; a page of exactly this size is taken to mean more pages exist.
	 */
	private int pageSize = RequestFacade.getPoolLimit();
	private boolean hasMoreMessages = true;
	/**
	 * Starts true so loadMoreIfNeeded does nothing until hideLoadMore runs after the first load.
	 */
	private boolean loadingOlder = true;
	private User currentUser;
	private User chatUser;

	private SoundPool soundPool;
	private int receivedSoundId;
	private int sentSoundId;
	private View attachButton;

	/** Set when an upload was started from this chat's preview dialog */
	private boolean awaitingUpload;
	/**
	 * Preview dialog created while the activity was not resumed; onResume shows it and clears
	 * this.
	 */
	private PreviewAttachmentDialog pendingPreview;
	private boolean attachmentsChecked;
	private CheckBox attachmentsCheckBox;
	/**
	 * Partial result from messagesCallback, kept so its rows can be removed when the next delivery
	 * for the same request arrives.
	 */
	private List<Message> pendingMessages;

	/**
	 * Added in onCreateView and removed in onDestroyView.
	 */
	private final MessageListener messageListener = new MessageListener() {
		@Override
		public void onMessage(Message message) {
			onMessageReceived(message);
		}
	};

	/**
	 * Acts only while awaitingUpload is set by the preview listener, so upload results not started
	 * from this chat are ignored. The flag is cleared after one result.
	 */
	private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (awaitingUpload) {
				String action = intent.getAction();

				FileUploader.FileLoadInfo loadInfo = intent.getParcelableExtra("X_FILE_LOAD_INFO");

				if ("com.velnevio.ringmd.ACTION_SUCCESS".equals(action)) {
					AttachmentInfo uploadedFile = intent.getParcelableExtra("X_ATTACHMENT_INFO");
					sendAttachment(uploadedFile, loadInfo);

				} else if ("com.velnevio.ringmd.ACTION_FAILED".equals(action)) {
					showUploadFailed(loadInfo);
				}

				awaitingUpload = false;
			}
		}
	};

	/**
	 * The checkbox only changes after the server confirms the toggled value; on failure,
	 * refreshAttachmentsCheckBox restores the visual state that the click already flipped.
	 */
	private View.OnClickListener attachmentsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showNonCancelableLoading();

			// Send the toggled state to the server
			final boolean newState = !isAttachmentsChecked();

			MessageApi.setAttachmentAllowed(chatUser.getId(), newState, new RequestCallback<Boolean>() {

				@Override
				public void onSuccess(Boolean result, boolean isRequestFinish) {
					if (!stillShowing()) {
						return;
					}

					hideLoading();
					setAttachmentsChecked(newState);
					refreshAttachmentsCheckBox();
				}

				@Override
				public void onFailure(String message) {
					if (!stillShowing()) {
						return;
					}

					hideLoading();
					showErrorDialog(null, message, false);
					refreshAttachmentsCheckBox();
				}
			});
		}
	};

	/**
	 * Receives older pages, possibly in several deliveries per request, with isRequestFinish false
	 * until the last one. Each delivery first removes the rows of the previous partial result, so
	 * rows are not shown twice.
	 */
	private RequestCallback<List<Message>> messagesCallback = new RequestCallback<List<Message>>() {
		@Override
		public void onSuccess(List<Message> result, boolean isRequestFinish) {
			if (!stillShowing()) {
				return;
			}

			// Drop the messages shown from the previous partial result
			messageAdapter.removeMessages(pendingMessages);

			if (result.isEmpty()) {
				messageAdapter.notifyDataSetChanged();
			} else {
				lastMessageId = result.get(result.size() - 1).getId();

				// Position of the last visible row, without the removed messages
				int firstVisiblePosition = messagesList.getLastVisiblePosition() - (
						pendingMessages != null ? pendingMessages.size() : 0);

				// Top of the last visible row
				View firstVisibleItemView = messagesList.getChildAt(messagesList.getChildCount() - 1);
				int top = firstVisibleItemView == null ? 0 : firstVisibleItemView.getTop();

				// Insert new messages to the top
				int updatedPosition = firstVisiblePosition + messageAdapter.addMessages(result);

				// Keep the same row in place
				messagesList.setSelectionFromTop(updatedPosition, top);
			}

			// On the final delivery, for example with pageSize 20: receiving 20 keeps paging on,
			// receiving 7 stops it. hideLoadMore clears loadingOlder so the next scroll can
			// trigger a load.
			if (isRequestFinish) {
				pendingMessages = null;
				hasMoreMessages = result.size() == pageSize;
				hideLoadMore();
			} else {
				pendingMessages = result;
			}
		}

		@Override
		public void onFailure(String message) {
			if (stillShowing()) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				hideLoadMore();
				pendingMessages = null;
			}
		}
	};

	/**
	 * Adds or updates the sent message in the list; the sent sound and in-call analytics event
	 * happen only when getSendStatus() returns 0.
	 */
	private final RequestCallback<Message> sendCallback = new RequestCallback<Message>() {
		@Override
		public void onSuccess(Message message, boolean isRequestFinish) {
			if (stillShowing()) {
				addMessageToList(message);

				if (message.getSendStatus() == 0) {
					soundPool.stop(sentSoundId);
					soundPool.play(sentSoundId, 1, 1, 1, 0, 1);

					if (getActivity() instanceof VideoCallActivity) {
						HashMap<String, String> p = AnalyticsTracker.newParamMap();
						AnalyticsTracker.logEventWithParams("Sent in-call message", p);
					}
				}
			}
		}

		@Override
		public void onFailure(String message) {
			if (stillShowing()) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * Marks that the next upload broadcast belongs to this chat.
	 */
	private PreviewAttachmentDialog.OnAttachmentSavedListener previewListener
			= new PreviewAttachmentDialog.OnAttachmentSavedListener() {

		@Override
		public void onAttachmentSaved() {
			awaitingUpload = true;
		}

	};

	/**
	 * Opens a picker for any content type if storage read permission is held; otherwise requests
	 * it, and onRequestPermissionsResult comes back here once it is granted.
	 */
	private void openFilePicker() {
		BaseActivity a = (BaseActivity) getActivity();
		int permission = ContextCompat.checkSelfPermission(a,
				Manifest.permission.READ_EXTERNAL_STORAGE);

		if (permission == PackageManager.PERMISSION_GRANTED) {
			Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
			fileIntent.setType("*/*");
			startActivityForResult(fileIntent, REQUEST_TAKE_FILE);

		} else {
			requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
					REQUEST_PERMISSION_READ_STORAGE);
		}
	}

	/**
	 * Always clears loadingOlder but hides the top indicator only once no pages remain, so the
	 * indicator stays as a header while more history exists.
	 */
	private void hideLoadMore() {
		loadingOlder = false;

		if (!hasMoreMessages && loadMoreProgress != null) {
			loadMoreProgress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * attachmentsCheckBox is only set inside a video call view and is null after onDestroyView.
	 */
	private void refreshAttachmentsCheckBox() {
		if (attachmentsCheckBox != null) {
			attachmentsCheckBox.setChecked(isAttachmentsChecked());
		}
	}

	/**
	 * Results go to messagesCallback, which advances lastMessageId.
	 */
	private void loadOlderMessages() {
		MessageApi.loadMessagesForChat(chatUser.getId(), lastMessageId, pageSize, messagesCallback);
	}

	private void scrollToBottom() {
		if (messagesList != null && messageAdapter != null) {
			messagesList.setSelection(messageAdapter.getCount() - 1);
		}
	}

	public boolean isAttachmentsChecked() {
		return attachmentsChecked;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_TAKE_FILE && resultCode == Activity.RESULT_OK) {
			final Uri uri = data.getData();

			// Try to open stream to check permission
			showNonCancelableLoading();
			RequestFacade.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					handlePickedFile(uri);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_message:
				AnalyticsTracker.logButtonClick("Send", getScreenName());

				// Trimmed, so input made only of whitespace sends nothing even though the send
				// button is enabled.
				String messageText = messageInput.getText().toString().trim();
				if (!messageText.isEmpty()) {
					sendMessage(messageText, null);
				}
				break;
			case R.id.close:
				getActivity().onBackPressed();
				break;
			case R.id.avatar:
				Intent intent;

				// The avatar opens the provider or patient profile depending on the partner's
				// type, passing the same user id extra.
				if (Provider.isProvider(chatUser)) {
					intent = new Intent(getActivity(), ProviderProfileActivity.class);
					intent.putExtra("X_USER_ID", chatUser.getId());
				} else {
					intent = new Intent(getActivity(), PatientProfileActivity.class);
					intent.putExtra("X_USER_ID", chatUser.getId());
				}

				getActivity().startActivity(intent);
				break;
			case R.id.btn_add:
				AnalyticsTracker.logButtonClick("Attach file", getScreenName());

				// A provider chooses from a bottom list: position 0 opens intake forms for the
				// partner, position 1 the file picker. Other users go straight to the picker.
				if (Provider.isProvider(currentUser)) {
					BottomListDialogFragment fragment = BottomListDialogFragment.newInstance(
							getResources().getStringArray(R.array.document_optional));

					fragment.setListener(new BottomListDialogFragment.BottomDialogSelectedItemListener() {
						@Override
						public void onBottomClicked(int pos) {
							switch (pos) {
								case 0:
									Intent intent = DocumentsActivity.createIntakeFormsIntent(getActivity(), chatUser);
									getActivity().startActivity(intent);
									break;
								case 1:
									openFilePicker();
									break;
							}
						}
					});

					fragment.show(getFragmentManager(), "Chat");
				} else {
					openFilePicker();
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		chatUser = getArguments().getParcelable(CHAT_USER);

		Activity a = getActivity();
		messageManager = RealtimeEventManager.getInstance(a);
		broadcastManager = LocalBroadcastManager.getInstance(a);
		currentUser = SessionManager.getInstance(a).getUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// setupViews must run before loadInitialMessages, which shows loadingProgress and whose
		// callback writes into messageAdapter.
		View view = inflater.inflate(R.layout.chat_fragment_layout, container, false);

		setupViews(view, inflater);
		loadInitialMessages();

		pageSize = RequestFacade.getPoolLimit();
		messageManager.addMessageListener(messageListener);

		IntentFilter intentFilter = new IntentFilter("com.velnevio.ringmd.ACTION_FAILED");
		intentFilter.addAction("com.velnevio.ringmd.ACTION_SUCCESS");
		broadcastManager.registerReceiver(uploadReceiver, intentFilter);

		NotificationService.cancelNotificationAsync(17, chatUser.getId());

		// Before Lollipop the deprecated constructor is used; later versions use the Builder with
		// notification-style attributes. Two streams let the sent and received sounds overlap.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		} else {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

			soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
		}

		Activity activity = getActivity();

		sentSoundId = soundPool.load(activity, R.raw.msg_sent, 1);
		receivedSoundId = soundPool.load(activity, R.raw.msg_received, 1);

		// System users get no input row; removing the ABOVE rule lets the list reach the bottom of
		// the layout.
		if (chatUser.isSystem()) {
			view.findViewById(R.id.input_layout).setVisibility(View.GONE);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) messagesList.getLayoutParams();
			lp.removeRule(RelativeLayout.ABOVE);
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		messageManager.removeMessageListener(messageListener);
		broadcastManager.unregisterReceiver(uploadReceiver);
		soundPool.release();
		soundPool = null;

		loadingProgress = null;
		messagesList = null;

		messageInput = null;
		loadMoreProgress = null;
		messageAdapter = null;
		attachButton = null;
		attachmentsCheckBox = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Message msg = (Message) parent.getItemAtPosition(position);
		if (msg != null && msg.getId() < 0 && msg.getSendStatus() == 2) {
			messageAdapter.removeMessage(msg);
			sendMessage(msg.getContent(), msg.getAttachFile());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_PERMISSION_READ_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				openFilePicker();
			} else {
				// permission denied
				Toast.makeText(getActivity(), R.string.select_file_failed_permission, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (pendingPreview != null) {
			pendingPreview.showAllowingStateLoss(getChildFragmentManager(), "PreviewAttachmentDialog");
			pendingPreview = null;
		}

		HashMap<String, String> params = AnalyticsTracker.newParamMap();
		params.put("Page name", "Messages page");
		params.put("Provider ID", chatUser.getId() + "");

		AnalyticsTracker.logEventWithParams("View page", params);
	}

	/**
	 * Resets paging and loads the first page. For a provider chatting with a patient, it also
	 * fetches whether attachments are allowed, in parallel; that failure only refreshes the
	 * checkbox.
	 */
	public void loadInitialMessages() {
		lastMessageId = 0;
		hasMoreMessages = true;
		loadingProgress.setVisibility(View.VISIBLE);

		if (Provider.isProvider(currentUser) && Patient.isPatient(chatUser)) {
			MessageApi.checkAttachmentAllowed(chatUser.getId(), new RequestCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean result, boolean isRequestFinish) {
					if (!stillShowing()) {
						return;
					}

					setAttachmentsChecked(result.booleanValue());

					getActivity().invalidateOptionsMenu();
					refreshAttachmentsCheckBox();
				}

				@Override
				public void onFailure(String message) {
					refreshAttachmentsCheckBox();
				}
			});
		}

		MessageApi.loadMessagesForChat(chatUser.getId(), lastMessageId, pageSize, new RequestCallback<List<Message>>() {

			@Override
			public void onSuccess(List<Message> result, boolean isRequestFinish) {
				if (!stillShowing()) {
					return;
				}

				getActivity().invalidateOptionsMenu();

				if (loadingProgress != null) {
					loadingProgress.setVisibility(View.GONE);
				}

				// The list is rebuilt only when the adapter reports new messages; locally sent
				// rows are cleared before the page is added.
				if (messageAdapter.hasNewMessages(result)) {
					messageAdapter.clearSentMessages();
					showMessages(result);
				}

				if (isRequestFinish) {
					hasMoreMessages = result.size() == pageSize;
					hideLoadMore();

					// Notification removal waits for the final delivery.
					NotificationService.removeNotification(17, chatUser.getId());
				}

				// A full first page may leave the list too short to scroll, so check straight away
				// whether older messages are needed. This only goes further once isRequestFinish has
				// cleared loadingOlder.
				if (result.size() >= pageSize) {
					loadMoreIfNeeded(0);
				}
			}

			@Override
			public void onFailure(String message) {
				if (stillShowing()) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

					if (loadingProgress != null) {
						loadingProgress.setVisibility(View.GONE);
					}

					hideLoadMore();
				}
			}
		});
	}

	/**
	 * Decides whether to fetch an older page from how close the first visible row is to the top,
	 * using a larger margin when scrolling fast.
	 */
	private void loadMoreIfNeeded(int scrollSpeed) {
		if (messagesList == null || messageAdapter == null) {
			return;
		}

		int count = messagesList.getCount();

		// No fetch with no more pages, a request in flight, or an empty list.
		if (!hasMoreMessages || loadingOlder || count == 0) {
			return;
		}

		// Detect whether user wants to load more
		int firstVisiblePosition = messagesList.getFirstVisiblePosition();
		// Becomes zero or less when no rows are laid out, since getLastVisiblePosition is then -1.
		int visibleCount = messagesList.getLastVisiblePosition() - firstVisiblePosition + 1;

		// Start loading earlier when scrolling faster
		int startLoadingIndex;

		// Speeds of 0 to 1 use a margin of 3, 2 to 3 use 6, above 3 use 8. For example, first
		// visible 5 at speed 2 gives 5 - 6 = -1, so it loads; at speed 0 it gives 2, so it does
		// not.
		if (scrollSpeed > 1) {
			startLoadingIndex = scrollSpeed <= 3 ? 6 : 8;
		} else {
			startLoadingIndex = 3;
		}

		int triggerPosition = firstVisiblePosition - startLoadingIndex;

		// Load when nothing is visible or the top of the list is close
		if (visibleCount <= 0 || triggerPosition <= 0) {

			if (firstVisiblePosition == 0) {
				// Cancel scrolling. It can be active here if scrolling stopped at this
				// moment
				messagesList.smoothScrollBy(0, 0);
			}

			// Show progress view at the top
			loadMoreProgress.setVisibility(View.VISIBLE);

			// Load next part
			loadingOlder = true;
			loadOlderMessages();
		}
	}

	/**
	 * Returns null when the activity is gone or finishing, or the partner is an admin; otherwise
	 * returns highlights only for the attach button and input that are currently shown, possibly
	 * none.
	 */
	public List<Highlight> getCoachmarkHighlights() {
		Activity activity = getActivity();

		if (activity == null || activity.isFinishing() || chatUser == null
				|| chatUser.isAdmin()) {
			return null;
		}

		List<Highlight> result = new ArrayList<>();

		String userType = getString(Patient.isPatient(chatUser) ? R.string.patient : R.string.doctor);

		if (attachButton != null && attachButton.isShown()) {
			int margin = ViewUtils.dpToPx(getActivity(), 3);
			String text = String.format(ResourceHelper.getCleanString(getResources(), R.string.chat_coachmark_attach_btn), userType);
			result.add(new CircleHighlight(attachButton, margin, text));
		}

		if (messageInput != null && messageInput.isShown()) {
			int margin = ViewUtils.dpToPx(getActivity(), 3);
			String text = String.format(getString(R.string.chat_coachmark_message_input), userType);
			result.add(new RectangleHighlight(messageInput, margin, text));
		}

		return result;
	}

	/**
	 * Sets the cursor from the last message, or 0 for an empty list, appends the messages and
	 * jumps to the bottom.
	 */
	private void showMessages(List<Message> messages) {
		lastMessageId = 0;

		if (!messages.isEmpty()) {
			Message lastMessage = messages.get(messages.size() - 1);
			lastMessageId = lastMessage.getId();
		}

		if (messageAdapter != null) {
			messageAdapter.addMessages(messages);
		}

		scrollToBottom();
	}

	/**
	 * The partner travels in the arguments Bundle so onCreate can read it back.
	 */
	public static ChatFragment newInstance(User chatUser) {
		ChatFragment chatFragment = new ChatFragment();

		Bundle args = new Bundle();
		args.putParcelable(CHAT_USER, chatUser);

		chatFragment.setArguments(args);
		return chatFragment;
	}

	/**
	 * Ignores messages whose sender is neither the partner nor the current user; the received
	 * sound plays only for the partner's messages.
	 */
	private void onMessageReceived(Message message) {
		if (message.getSenderId() == chatUser.getId()
				|| message.getSenderId() == currentUser.getId()) {
			addMessageToList(message);

			if (message.getSenderId() == chatUser.getId()) {
				soundPool.stop(receivedSoundId);
				soundPool.play(receivedSoundId, 1, 1, 1, 0, 1);
			}
		}
	}

	public void setTimeText(final String time) {
		if (timeText != null) {
			timeText.setText(time);
		}
	}

	/**
	 * Binds the views, adds the top loading header, creates the adapter and wires the input and
	 * scroll listeners.
	 */
	private void setupViews(View view, LayoutInflater inflater) {
		loadingProgress = (ProgressBar) view.findViewById(R.id.progressBar);
		messagesList = (ListView) view.findViewById(R.id.messages);
		// No automatic scrolling to new items
		messagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		// Rows fill from the bottom, so a short thread sits above the input.
		messagesList.setStackFromBottom(true);
		messagesList.setOnItemClickListener(this);

		// The header with the timer, avatar, close button and attachments checkbox exists only
		// inside VideoCallActivity; otherwise timeText and attachmentsCheckBox stay null.
		if (getActivity() != null && getActivity() instanceof VideoCallActivity) {
			view.findViewById(R.id.header_container).setVisibility(View.VISIBLE);

			timeText = (RingTextView) view.findViewById(R.id.time);

			AvatarView avatarView = (AvatarView) view.findViewById(R.id.avatar);
			avatarView.setOnClickListener(this);

			closeButton = (ImageView) view.findViewById(R.id.close);
			closeButton.setOnClickListener(this);
			closeButton.setImageDrawable(new RingIconDrawable(getActivity())
					.setIcon(2)
					.setIconColor(Color.BLACK));

			String url = chatUser.getAvatar();
			// The avatar is fetched only with a positive network quality and an http or https url.
			if (NetworkMonitor.getNetworkQuality() > 0 && URLUtil.isNetworkUrl(url)) {
				ImageLoader.getInstance().displayImage(url, avatarView, ViewUtils.getFadeDisplayOptions());
			}

			attachmentsCheckBox = (CheckBox) view.findViewById(R.id.attachments_checkbox);
			if (Provider.isProvider(currentUser) && Patient.isPatient(chatUser)) {
				attachmentsCheckBox.setVisibility(View.VISIBLE);
				attachmentsCheckBox.setOnClickListener(attachmentsClickListener);
			}
		}

		messageInput = (RingEditText) view.findViewById(R.id.input);
		sendButton = (RingTextView) view.findViewById(R.id.action_message);
		sendButton.setOnClickListener(this);

		attachButton = view.findViewById(R.id.btn_add);
		attachButton.setOnClickListener(this);

		// Load more indicator at the top
		RelativeLayout loadMoreLayout = (RelativeLayout) inflater.inflate(R.layout.load_more_footer_layout,
				messagesList, false);
		loadMoreProgress = (ProgressBar) loadMoreLayout.findViewById(R.id.load_more_progressBar);
		messagesList.setHeaderDividersEnabled(false);
		messagesList.addHeaderView(loadMoreLayout);

		messageAdapter = new MessagesAdapter((BaseActivity) getActivity(), chatUser, new ArrayList<Message>());
		messagesList.setAdapter(messageAdapter);

		messageInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Any character, including whitespace, enables sending; onClick trims before
				// sending.
				sendButton.setEnabled(s.length() > 0);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		messagesList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Speed is roughly how many times per second the first visible row changes. For
			// example, 250 ms between changes gives 1000 / 250 = 4. Math.max avoids division by
			// zero, and the first change from time 0 yields 0.
			long lastScrollTime = 0;
			int scrollSpeed = 0;
			int lastFirstVisibleItem = -1;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {
				if (lastFirstVisibleItem != firstVisibleItem) {
					lastFirstVisibleItem = firstVisibleItem;

					long curTime = System.currentTimeMillis();
					scrollSpeed = (int) (1000 / Math.max(1, curTime - lastScrollTime));
					lastScrollTime = curTime;
				}

				// Runs on every scroll callback, reusing the last speed when the first row is
				// unchanged.
				loadMoreIfNeeded(scrollSpeed);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

	}

	/**
	 * Shows the preview now if the activity is resumed; otherwise keeps it in pendingPreview for
	 * onResume.
	 */
	private void showAttachmentPreview(Uri contentUri) {
		PreviewAttachmentDialog dialog = PreviewAttachmentDialog.newInstance(contentUri.toString(), chatUser.getId(), null);
		dialog.setListener(previewListener);

		if (((BaseActivity) getActivity()).isActivityResumed()) {
			dialog.showAllowingStateLoss(getChildFragmentManager(), "PreviewAttachmentDialog");
			pendingPreview = null;
		} else {
			pendingPreview = dialog;
		}
	}

	public void setAttachmentsChecked(boolean attachmentsChecked) {
		this.attachmentsChecked = attachmentsChecked;
	}

	@Override
	protected String getScreenName() {
		return "Messages page";
	}

	/**
	 * The adapter decides how updateMessage places the message; the list then jumps to the last
	 * row.
	 */
	private void addMessageToList(Message message) {
		if (messageAdapter == null || messagesList == null) {
			return;
		}

		messageAdapter.updateMessage(message);
		messagesList.setSelection(messageAdapter.getCount() - 1);
	}

	/**
	 * Clears the input and builds a temporary message from the adapter's last row, if any, as its
	 * predecessor. The server reply arrives in sendCallback.
	 */
	private void sendMessage(final String content, Message.AttachedFile attach) {
		messageInput.setText(null);

		Message prevMessage = null;

		if (messageAdapter != null) {
			if (messageAdapter.getCount() > 0) {
				prevMessage = messageAdapter.getItem(messageAdapter.getCount() - 1);
			}
		}

		Message msg = Message.createTempMessage(currentUser, chatUser, content, attach, prevMessage);
		MessageApi.sendMessage(msg, sendCallback);
	}

	/**
	 * Checks that the picked file can be read and shows its preview.
	 *
	 * This method is called from non-UI thread
	 */
	private void handlePickedFile(Uri contentUri) {
		try {
			// Check permission
			ContentResolver contentResolver = getActivity().getContentResolver();
			contentResolver.openFileDescriptor(contentUri, "r");

			// Will show dialog
			if (!stillShowing()) {
				return;
			}

			final Uri finalContentUri = contentUri;
			messageInput.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (stillShowing()) {
						hideLoading();
						showAttachmentPreview(finalContentUri);
					}
				}
			}, 300);

		} catch (FileNotFoundException e) {

			if (stillShowing()) {
				messageInput.post(new Runnable() {
					@Override
					public void run() {
						if (stillShowing()) {
							hideLoading();
							Toast.makeText(getActivity(), R.string.error_read_file_content,
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}

	/**
	 * Reopens the preview with the same uri and mime type so the upload can be tried again,
	 * deferring it like showAttachmentPreview when not resumed.
	 */
	private void showUploadFailed(FileUploader.FileLoadInfo loadInfo) {
		Toast.makeText(getActivity(), R.string.upload_failed_message, Toast.LENGTH_LONG).show();

		PreviewAttachmentDialog dialog = PreviewAttachmentDialog.newInstance(loadInfo.uri, chatUser.getId(), loadInfo.mimeType);
		dialog.setListener(previewListener);

		if (((BaseActivity) getActivity()).isActivityResumed()) {
			dialog.showAllowingStateLoss(getChildFragmentManager(), "PreviewAttachmentDialog");
			pendingPreview = null;
		} else {
			pendingPreview = dialog;
		}
	}

	/**
	 * For file: uris, takes the name and size from the File; otherwise asks the ContentResolver
	 * for the type, display name and size. A missing type or cursor aborts with a toast.
	 */
	private void sendAttachment(AttachmentInfo uploadedFile, FileUploader.FileLoadInfo loadInfo) {
		Uri uri = Uri.parse(loadInfo.uri);
		String fileName;
		String mimeType;
		long fileLength;

		if ("file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			fileName = file.getName();
			mimeType = FileUtils.getMimeType(uri.getPath(), getContext());
			fileLength = file.length();

		} else {
			ContentResolver contentResolver = getActivity().getContentResolver();
			mimeType = contentResolver.getType(uri);

			Cursor cursor = contentResolver.query(uri, null, null, null, null);

			if (mimeType == null || cursor == null) {
				if (cursor != null) {
					cursor.close();
				}

				Toast.makeText(getActivity(), R.string.upload_failed_message, Toast.LENGTH_LONG).show();
				return;
			}

			int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

			cursor.moveToFirst();
			fileName = cursor.getString(nameIndex);
			fileLength = cursor.getLong(sizeIndex);

			cursor.close();
		}

		Message.AttachedFile attachedFile = new Message.AttachedFile();
		attachedFile.setFileName(fileName);
		// The download path joins the direct url and key, then replaces the ${filename}
		// placeholder with the real name.
		attachedFile.setPath((uploadedFile.getDirectFogUrl() + uploadedFile.getKey()).replace("${filename}", fileName));
		attachedFile.setContentType(mimeType);
		// Size is stored in whole KiB, truncated: 5000 bytes becomes 4.
		attachedFile.setFileSize((int) (fileLength / 1024));

		// The message content is the upload's mime type, carrying the attachment built above.
		sendMessage(loadInfo.mimeType, attachedFile);
	}
}
