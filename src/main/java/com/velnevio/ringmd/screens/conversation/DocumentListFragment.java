/*
 * Shows one of three paged lists, chosen by the "document_type" argument: intake-form documents
 * from ProviderApi in one column, or media attachments for the other user in a three-column grid,
 * taken from MessageApi ("media_documents") or PatientRepository ("media_saved"). onCreateView
 * picks the layout manager and adapter and starts the first load. Pull-to-refresh resets
 * pageNumber to 1, load-more increments it, and both call the same loader again. The list
 * callbacks replace the adapter contents for page 1 and append for later pages, then decide from
 * the page size whether more pages exist. Tapping an intake form sends it as a message and
 * finishes the activity on success, while tapping media opens the file.
 */
package com.velnevio.ringmd.screens.conversation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.api.MessageApi;
import app.api.PatientRepository;
import app.api.ProviderApi;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.util.FileUtils;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.RingFile;
import com.velnevio.ringmd.datamodel.model.doctor.Document;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.conversation.adapter.DocumentListAdapter;
import com.velnevio.ringmd.screens.conversation.adapter.DocumentThumbnailAdapter;

import java.util.List;

public class DocumentListFragment extends BaseFragment implements PullEventRecyclerView.OnPullEventListener {

  /**
   * Sent as the limit with every request. A response holding exactly this many items is read as a
   * sign that another page may follow.
   */
  private int pageSize = RequestFacade.getPoolLimit();
  private PullEventRecyclerView recyclerView;
  private DocumentListAdapter intakeAdapter;
  private DocumentThumbnailAdapter mediaAdapter;
  private String documentType;
  private TextView emptyText;
  private TextView selectDocumentsText;
  private User currentUser;
  private User otherUser;

  /**
   * Serves both media loaders, since both deliver AttachedFile lists. Adapter and empty-text
   * updates run only while the fragment still shows, but the indicator handling below runs either
   * way.
   */
  private RequestCallback<List<Message.AttachedFile>> mediaCallback = new RequestCallback<List<Message.AttachedFile>>() {

    @Override
    public void onSuccess(List<Message.AttachedFile> response, boolean isRequestFinish) {
      if (stillShowing()) {
        // Page 1 means a first load or a refresh, so the list is replaced and the empty message
        // decided here. Later pages are appended. The background turns black only when the first
        // page has items.
        if (pageNumber == 1) {
          if (response != null && response.size() > 0) {
            getView().setBackgroundColor(Color.BLACK);
            emptyText.setVisibility(View.GONE);
          } else {
            emptyText.setText(R.string.no_media_documents);
            emptyText.setVisibility(View.VISIBLE);
          }
          mediaAdapter.setAttachments(response);
        } else {
          mediaAdapter.addAttachments(response);
        }
        mediaAdapter.notifyDataSetChanged();
      }
      // The refresh indicator is cleared and load-more updated only when isRequestFinish is true.
      if (isRequestFinish) {
        recyclerView.setRefreshing(false);
        recyclerView.setLoadingMore(false);
        recyclerView.showProgressAnim(false);
        // A null or short page ends paging. With pageSize 20, a response of 20 items enables
        // load-more and a response of 7 disables it. A final page of exactly 20 leaves load-more
        // on, so the next request returns fewer items and turns it off.
        if (response == null || response.size() != pageSize) {
          recyclerView.setLoadingMoreEnable(false);
        } else {
          recyclerView.setLoadingMoreEnable(true);
        }
      }
    }

    // Any failure stops every indicator and disables load-more. pageNumber keeps any increment
    // from onLoadMore until the next refresh resets it to 1.
    @Override
    public void onFailure(String error) {
      recyclerView.setRefreshing(false);
      recyclerView.setLoadingMore(false);
      recyclerView.showProgressAnim(false);
      recyclerView.setLoadingMoreEnable(false);
      if (stillShowing()) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Follows the same paging rules as mediaCallback. On page 1 the "select documents" prompt
   * appears only when forms exist, and it is hidden together with the shown empty message
   * otherwise.
   */
  private RequestCallback<List<Document>> intakeCallback = new RequestCallback<List<Document>>() {

    @Override
    public void onSuccess(List<Document> response, boolean isRequestFinish) {
      if (stillShowing()) {
        if (pageNumber == 1) {
          intakeAdapter.setDocuments(response);
          if (response != null && response.size() > 0) {
            emptyText.setVisibility(View.GONE);
            selectDocumentsText.setVisibility(View.VISIBLE);
          } else {
            emptyText.setVisibility(View.VISIBLE);
            selectDocumentsText.setVisibility(View.GONE);
            emptyText.setText(R.string.no_intake_forms);
          }
        } else {
          intakeAdapter.addDocuments(response);
        }
        intakeAdapter.notifyDataSetChanged();
      }
      if (isRequestFinish) {
        recyclerView.setRefreshing(false);
        recyclerView.setLoadingMore(false);
        recyclerView.showProgressAnim(false);
        if (response == null || response.size() != pageSize) {
          recyclerView.setLoadingMoreEnable(false);
        } else {
          recyclerView.setLoadingMoreEnable(true);
        }
      }
    }

    @Override
    public void onFailure(String error) {
      recyclerView.setRefreshing(false);
      recyclerView.setLoadingMore(false);
      recyclerView.showProgressAnim(false);
      recyclerView.setLoadingMoreEnable(false);
      if (stillShowing()) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Shared by both adapters. The file's runtime type must match the current documentType or the
   * tap does nothing. Media is opened with the hosting activity cast to BaseActivity.
   */
  private OnFileSelectedListener fileClickListener = new OnFileSelectedListener() {
    @Override
    public void onFileSelected(RingFile file) {
      if ("intake_forms".equals(documentType) && file instanceof Document) {
        sendDocumentMessage((Document)file);
      } else if (("media_documents".equals(documentType) || "media_saved".equals(documentType))
          && file instanceof Message.AttachedFile) {
        FileUtils.openRingFile((BaseActivity)getActivity(), file);
      }
    }
  };

  /**
   * A successful send finishes the whole hosting activity. A failure removes the loading overlay
   * and shows the error briefly.
   */
  private final RequestCallback<Message> sendCallback = new RequestCallback<Message>() {
    @Override public void onSuccess(Message result, boolean isRequestFinish) {
      if (stillShowing()) {
        hideLoading();
        getActivity().finish();
      }
    }

    @Override public void onFailure(String error) {
      if (stillShowing()) {
        hideLoading();
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * One-based current page. onRefresh sets it to 1, onLoadMore increments it before loading, and
   * the list callbacks read it to choose between replacing and appending.
   */
  private int pageNumber = 1;

  /**
   * The arguments survive fragment re-creation. A documentType other than "intake_forms",
   * "media_documents" or "media_saved" leaves the list without an adapter and loads nothing.
   */
  public static DocumentListFragment newInstance(String documentType,
                                                 User otherUser) {
    DocumentListFragment fragment = new DocumentListFragment();
    Bundle args = new Bundle();
    args.putString("document_type", documentType);
    args.putParcelable("other_user", otherUser);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      documentType = args.getString("document_type");
      otherUser = args.getParcelable("other_user");
    }
    // Read once from the session and used as the sender of intake-form messages.
    currentUser = SessionManager.getInstance(getActivity()).getUser();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_listdocuments_list, container, false);

    selectDocumentsText = (TextView)view.findViewById(R.id.txt_select_documents);
    emptyText = (TextView)view.findViewById(R.id.txt_empty);
    recyclerView = (PullEventRecyclerView)view.findViewById(R.id.list);
    // Refreshing is switched on before the first load, so the indicator shows until a finished
    // response or a failure clears it.
    recyclerView.setRefreshing(true);
    recyclerView.setOnPullEventListener(this);
    if ("intake_forms".equals(documentType)) {
      recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
      intakeAdapter = new DocumentListAdapter(null, fileClickListener);
      recyclerView.setAdapter(intakeAdapter);
      loadIntakeForms();
    } else if ("media_documents".equals(documentType) || "media_saved".equals(documentType)) {
      // The adapters start with null data and are filled by the callbacks.
      recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 3));
      mediaAdapter = new DocumentThumbnailAdapter(null, fileClickListener);
      recyclerView.setAdapter(mediaAdapter);
      if ("media_documents".equals(documentType)) {
        loadMediaDocuments();
      } else if ("media_saved".equals(documentType)) {
        loadSavedMedia();
      }
    }

    return view;
  }

  @Override public void onDetach() {
    super.onDetach();
  }

  /**
   * Increments before loading so the loader asks for the next page. After page 1, the request goes
   * out for page 2 and its items are appended.
   */
  @Override public void onLoadMore() {
    pageNumber++;
    switch(documentType) {
      case "intake_forms":
        loadIntakeForms();
        break;
      case "media_documents":
        loadMediaDocuments();
        break;
      case "media_saved":
        loadSavedMedia();
        break;
      default:
    }
  }

  @Override public void onRefresh() {
    pageNumber = 1;
    switch(documentType) {
      case "intake_forms":
        loadIntakeForms();
        break;
      case "media_documents":
        loadMediaDocuments();
        break;
      case "media_saved":
        loadSavedMedia();
        break;
      default:
    }
  }

  private void loadIntakeForms() {
    ProviderApi.loadDocuments(pageNumber, pageSize, intakeCallback);
  }

  /**
   * Media requests are keyed by the other user's id. Without one, no request is made and no
   * callback runs.
   */
  private void loadMediaDocuments() {
    if (otherUser != null) {
      MessageApi.loadAttachments(otherUser.getId(), pageNumber, pageSize, mediaCallback);
    }
  }

  private void loadSavedMedia() {
    if (otherUser != null) {
      PatientRepository.loadAttachedFiles(otherUser.getId(), pageNumber, pageSize, mediaCallback);
    }
  }

  public interface OnFileSelectedListener {
    void onFileSelected(RingFile file);
  }

  /**
   * Builds a temporary message from currentUser to otherUser that carries only the document. It
   * blocks input with a non-cancelable overlay and leaves the outcome to sendCallback.
   */
  private void sendDocumentMessage(Document document) {
    Message msg = Message.createTempMessage(currentUser, otherUser, null, document, null);
    showNonCancelableLoading();
    MessageApi.sendMessage(msg, sendCallback);
  }
}
