/*
 * Shows the signed-in user's chat conversations as a paged, swipeable list. allConversations holds
 * the full sorted list from ChatMessageHelper, and updateDisplayedConversations copies its first
 * shownCount entries into conversations, the list the ConversationAdapter renders.
 * Pull-to-refresh, new messages, several app broadcasts and markReady all go through
 * reloadConversations, while load-more only raises shownCount by pageSize. The message listener
 * and broadcast receiver are registered in onActivityCreated and removed in onDestroy. For group
 * rows, the adapter may fetch group info from the server on the application's work handler and
 * post the results back to the main handler.
 */
package com.prirarix.whistle.module.mainpage.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.widget.SwipeRefreshLayout;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.EaseUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.PopupGuide;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.AppBaseFragment;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.EaseLoginClickListener;
import com.prirarix.whistle.common.manager.ChatMessageHelper;
import com.prirarix.whistle.common.db.GuidePrefs;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.DateFormatUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.AdapterHelper;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.ViewHolderAdapter;
import com.prirarix.whistle.module.contact.view.ContactsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * conversation list fragment
 *
 */
public class ConversationListFragment extends AppBaseFragment implements EMMessageListener {
	private static final String TAG = ConversationListFragment.class.getSimpleName();
	/**
	 * The visible page. This same list instance is handed to the adapter, so it is always cleared
	 * and refilled in place; assigning a new list here would leave the adapter showing the old
	 * one.
	 */
	protected List<EMConversation> conversations = new ArrayList<>();
	ConversationAdapter adapter;
	protected InputMethodManager inputMethodManager;
	protected FanrRefreshListView conversationListView;
	/**
	 * Full sorted list. After each updateDisplayedConversations, conversations is a prefix of it.
	 * Lookups that must also find rows beyond the current page search this list.
	 */
	protected List<EMConversation> allConversations = new ArrayList<>();
	/**
	 * Number of rows added per load-more. It is also the starting value of shownCount.
	 */
	private final int pageSize = 45;
	// conversations shown: a page more with each load-more
	private int shownCount = pageSize;
	/**
	 * Kept so markReady can anchor the first-run guide popup to it; assigned in getRightView.
	 */
	private View contactsView;
    /**
     * Title-bar icon for the headphone/speaker setting; only assigned when onActivityCreated
     * builds the title view.
     */
    private ImageView voiceModeIcon;

    /**
	 * show conversation list
	 */
	@Override
	public final View createContentView(LayoutInflater inflater, ViewGroup container) {
		titleBar.setTitle("");
	    loadingView.setEmptyIcon(R.drawable.icon_chatlist_empty);
	    loadingView.setEmptyTitle(R.string.message_send_is_null);
	    loadingView.setEmptyMessage(R.string.create_new_conversation);
		View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		conversationListView = (FanrRefreshListView) view.findViewById(R.id.conversation_list);
        AppLogger.debug(TAG, "set up view");
		// The full list is loaded here, but the shown list stays empty until reloadConversations
		// fills it (from markReady, a refresh or a broadcast).
		allConversations.clear();
		allConversations.addAll(ChatMessageHelper.getSortedConversations());
		this.conversations.clear();
		adapter = new ConversationAdapter(context, this.conversations);
		conversationListView.setAdapter(adapter);
		// Returns false so the list still scrolls and handles clicks; the listener only hides the
		// keyboard on touch.
		conversationListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftInput();
				return false;
			}
		});

		conversationListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
                // The reload runs synchronously, so the refresh spinner can be stopped right after
                // it.
                reloadConversations();
				conversationListView.stopRefresh();
			}
		});
		conversationListView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Each load-more grows the page. With 100 conversations, shownCount goes 45 to 90
				// (90 shown, more remain), then to 135 (all 100 shown, no more).
				shownCount += pageSize;
				updateDisplayedConversations();
			}
		});
		return view;
	}

	@Override
	public final View getRightView() {
	    // Builds the title bar's right-hand "contacts" text button with 16dp horizontal padding.
	    // The local variable shadows the field until it is stored below.
	    TextView contactsView = new TextView(context);
        contactsView.setText(R.string.contacts);
        contactsView.setTextColor(getResources().getColorStateList(R.color.title_bar_right_text_color_sel));
        contactsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contactsView.setGravity(Gravity.CENTER);
        contactsView.setPadding(UiUtils.dpToPx(context, 16), 0, UiUtils.dpToPx(context, 16), 0);
        this.contactsView = contactsView;
        this.contactsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ContactsActivity.class);
                startActivity(intent);
                StatisticsUtils.onCountEvent(context, "048", StatisticsUtils.buildDomainParams());
            }
        });
		return contactsView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the saved state is flagged as a conflict, all setup is skipped: no title view, no
		// message listener and no broadcast receiver.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
			return;
		} else {
		    super.onActivityCreated(savedInstanceState);
			View titleView = LayoutInflater.from(context).inflate(R.layout.chat_title_view_layout, null);
			TextView titleView2 = (TextView) titleView.findViewById(R.id.tv_title_name);
			titleView2.setText(R.string.chat);
			voiceModeIcon = (ImageView) titleView.findViewById(R.id.iv_voice_model_flag);
			titleBar.setCenterView(titleView);
			// Called here because the icon view exists only after the title layout has been
			// inflated.
			updateVoiceModeIcon();
			setLoadingListener(new WhistleLoadingView.ActionListener() {
				@Override
				public void onRetryClick() {
				}

				@Override
				public void onEmptyClick(View v) {
					Intent intent = new Intent(getActivity(), ContactsActivity.class);
					intent.putExtra("start_for", 1);
					startActivity(intent);
				}
			});
			// Both registrations are undone in onDestroy.
			EMClient.getInstance().chatManager().addMessageListener(this);
			BroadcastUtils.registerReceiver(receiver,
					"com.prirarix.whistle.action_emgroup_user_removed",
					"com.prirarix.whistle.action_emgroup_destroy",
					"com.prirarix.whistle.action_create_conversation",
					"com.prirarix.whistle.action_fetch_group_info_succeed",
					"com.prirarix.whistle.converastion_unread_changed",
					"com.prirarix.whistle.action_group_reject_changed",
					"com.prirarix.whistle.action_ease_login_succeed",
					"com.prirarix.whistle.update_user",
					"com.prirarix.whistle.conversation_removed"
			);
		}

	}
	
	/**
	 * Actions that change which conversations exist trigger a reload or removal. Actions that only
	 * change how rows look just rebind the rows with notifyDataSetChanged.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.prirarix.whistle.action_emgroup_user_removed")
					|| intent.getAction().equals("com.prirarix.whistle.action_emgroup_destroy")) {
				String groupId = intent.getStringExtra("groupId");
				EMConversation removed = null;
				boolean success = false;
				// Searches the full list, not just the visible page, so a group beyond the current
				// page is still found and deleted.
				for (EMConversation emc : allConversations) {
					if ((emc.conversationId()).equals(groupId)) {
						removed = emc;
						success = true;
						break;
					}

				}
				if (success) {
					// The second argument to deleteConversation asks the SDK to delete the stored
					// messages too, unlike the swipe-delete path, which passes false.
					EMClient.getInstance().chatManager().deleteConversation(groupId, true);
					conversations.remove(removed);
					allConversations.remove(removed);
					reloadConversations();
					String groupName = intent.getStringExtra("groupName");
					// The toast is shown only while the fragment is marked ready. The first
					// action's text is built from a string resource that takes the group name.
					if (ready) {
						if (intent.getAction().equals("com.prirarix.whistle.action_emgroup_user_removed")) {
							ToastUtils.makeText(context.getResources().getString(R.string.remove_from, groupName), Toast.LENGTH_SHORT).show();
						} else if (intent.getAction().equals("com.prirarix.whistle.action_emgroup_destroy")) {
							ToastUtils.makeText("" + groupName + "", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else if (intent.getAction().equals("com.prirarix.whistle.action_create_conversation")) {
				// A new conversation may end the empty state, so the content view is shown before
				// reloading.
				showContent();
				reloadConversations();
			} else if (intent.getAction().equals("com.prirarix.whistle.action_fetch_group_info_succeed")) {
				adapter.notifyDataSetChanged();
			} else if (intent.getAction().equals("com.prirarix.whistle.converastion_unread_changed")) {
				adapter.notifyDataSetChanged();
			} else if (intent.getAction().equals("com.prirarix.whistle.action_ease_login_succeed")) {
				reloadConversations();
			} else if (intent.getAction().equals("com.prirarix.whistle.update_user")) {
				adapter.notifyDataSetChanged();
			} else if (intent.getAction().equals("com.prirarix.whistle.action_group_reject_changed")) {
				adapter.notifyDataSetChanged();
			} else if (intent.getAction().equals("com.prirarix.whistle.conversation_removed")) {
				reloadConversations();
			}
		}
		
	};
	
	/**
	 * Adapter over the shared conversations list. conversationList is the same instance, so
	 * removing from it also changes the visible page.
	 */
	final class ConversationAdapter extends ViewHolderAdapter<EMConversation> {

		List<EMConversation> conversationList;

	    public ConversationAdapter(Context context, List<EMConversation> list) {
	    	super(context, list, R.layout.inflate_conversation_list_item);
	    	this.conversationList = list;
	    }

	    @Override
	    public final void bindView(final int position, View view, final AdapterHelper.ItemViewHolder holder) {

	    	final EMConversation item = getItem(position);
	    	final String conversationId = item.conversationId();
	    	// the conversation the row shows now, for a late group fetch to check
	    	view.setTag(R.id.chv_head, conversationId);

			if (item.getType() == EMConversation.EMConversationType.GroupChat) {
			    final String groupId = item.conversationId();
				EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
				// The group is fetched from the server only when it is unknown locally, or when
				// its local member list is shorter than its member count, and only if the network
				// is up. Otherwise the row is bound from local data.
				if ((group == null || EaseUtils.getMemberCount(group) < group.getMemberCount())
						&& WhistleUtils.isNetworkAvailable(getContext())) {
				        // The server fetch is posted to the application's work handler instead of
				        // running inside bindView; every view change is posted back through the
				        // main handler.
				        WhistleApplication.getInstance2().getWorkHandler().post(new Runnable() {

				            @Override
				            public void run() {
				                boolean remove = true;
				                EMGroup group = EaseUtils.getGroupFromServer(groupId);
				                if (group != null) {
				                    List<String> members = EaseUtils.getMemberList(group);
				                    // Membership is tested against the current user's jid in lower
				                    // case.
				                    if (members.contains(WhistleApplication.getInstance2().getCurrentUser().getJid().toLowerCase())) {
				                        WhistleApplication.getInstance2().getMainHandler().post(new Runnable() {

				                            @Override
                                            public void run() {
                                                // The row has been recycled for another
                                                // conversation, so this result must not overwrite
                                                // it.
                                                if (!groupId.equals(view.getTag(R.id.chv_head))) {
                                                    return;
                                                }
                                                holder.getTextView(R.id.name).setText(group.getGroupName());
                                                ((CustomHeadView)holder.getView(R.id.chv_head)).setGroup(group);
                                            }
				                        });
				                        remove = false;
				                    }
				                }
				                // remove stays true both when the server returns no group and when
				                // the current user is not a member; in either case the
				                // conversation is deleted along with its messages.
				                if (remove == true) {
				                    application.getMainHandler().post(new Runnable() {

				                        @Override
				                        public void run() {
				                            EMClient.getInstance().chatManager().deleteConversation(groupId, true);
				                            // Only the visible page loses the item here.
				                            // allConversations is rebuilt from ChatMessageHelper
				                            // on the next reload.
				                            conversationList.remove(item);
				                            adapter.notifyDataSetChanged();
				                            EaseUI.getInstance().getNotifier().cancelNotification(groupId);
				                            // Messages are marked read before the unread-changed
				                            // broadcast, so listeners that recount see zero for
				                            // this conversation.
				                            if (item.getUnreadMsgCount() > 0) {
				                                item.markAllMessagesAsRead();
				                                BroadcastUtils.sendBroadcast("com.prirarix.whistle.converastion_unread_changed");
				                            }
				                        }
				                    });
				                }
				            }
				        });
				} else {
					// Local bind; a null group gives an empty name.
					holder.getTextView(R.id.name).setText(group == null ? "" : group.getGroupName());
					((CustomHeadView)holder.getView(R.id.chv_head)).setGroup(group);
				}
				// Rejected groups get a silence icon to the right of the name. Otherwise the
				// compound drawables are cleared, because a recycled row may still carry one.
				if (WhistleApplication.getInstance2().imSettingManager.isGroupRejected(conversationId)) {
					Drawable drawable = context.getResources().getDrawable(R.drawable.icon_silence);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					holder.getTextView(R.id.name).setCompoundDrawables(null, null, drawable, null);
				} else {
					holder.getTextView(R.id.name).setCompoundDrawables(null, null, null, null);
				}
				if (EaseAtMessageHelper.get().hasAtMeMsg(conversationId)) {
					holder.getView(R.id.mentioned).setVisibility(View.VISIBLE);
				} else {
					holder.getView(R.id.mentioned).setVisibility(View.GONE);
				}
			} else {
				// Resolves the peer's profile in order: the cache, then the user_info attribute of
				// a received last message (first as a string, then as a JSON object), then a
				// server request. A parsed profile is cached under its own user id.
				UserBean user = WhistleApplication.getInstance2().noticeManagerRef.getCachedUser(conversationId);
				if(user == null){
					String info = null;
					EMMessage last = item.getLastMessage();
					if(last != null && last.direct() == EMMessage.Direct.RECEIVE){
						try {
							info = last.getStringAttribute("user_info");
						} catch (HyphenateException e) {
							e.printStackTrace();
						}
						if(info == null){
							try {
								info = last.getJSONObjectAttribute("user_info").toString();
							} catch (HyphenateException e) {
								e.printStackTrace();
							}
						}
						if(info != null){
							user = WhistleUtils.gson.fromJson(info, UserBean.class);
							if(user != null){
								WhistleApplication.getInstance2().noticeManagerRef.cacheUserInfo(user.getUser_id(),user);
							}
						}
						
					}
					
					if(user == null){
						// The request is not awaited. This bind shows the default avatar and the
						// raw id, and a later update_user broadcast makes the receiver rebind the
						// rows.
						WhistleHttpApi.getInstance().getUserInfoByAid(conversationId);
					}
					bindConversationHead(conversationId, user, holder);
				}else{
					bindConversationHead(conversationId, user, holder);
				}
				
				
				// Single chats clear the silence icon and the mention marker, which a recycled
				// group row may have left set.
				holder.getTextView(R.id.name).setCompoundDrawables(null, null, null, null);
				holder.getView(R.id.mentioned).setVisibility(View.GONE);
			}
			
			SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout)holder.getView(R.id.sml_view);
			// Closes any swipe menu left open on a recycled row.
			swipeMenuLayout.quickClose();
			holder.getView(R.id.notice_item_delete).setOnClickListener(new ContinuousClickListener(500){

				@Override
				public void onContinuousClick(View v) {
					EMConversation conversation = conversations.get(position);
					// The unread-changed broadcast goes out only if the deleted conversation still
					// had unread messages that count: any single chat, or a group that is not
					// rejected.
					if (conversation.getUnreadMsgCount() > 0 &&
							(!conversation.isGroup() || !WhistleApplication.getInstance2().imSettingManager.isGroupRejected(conversation.conversationId()))) {
						BroadcastUtils.sendBroadcast("com.prirarix.whistle.converastion_unread_changed");
					}
					// Passing false leaves the stored messages in place; only the conversation
					// entry goes.
					EMClient.getInstance().chatManager().deleteConversation(conversation.conversationId(), false);
					EaseUI.getInstance().getNotifier().cancelNotification(conversation.conversationId());
					allConversations.remove(conversation);
					// The page is recomputed with shownCount unchanged, so the next conversation
					// moves up. For example, with 46 in total and 45 shown, one delete leaves 45,
					// all shown, with no more to load.
					updateDisplayedConversations();
					adapter.notifyDataSetChanged();
					// This is the same empty state reloadConversations sets when the list is
					// empty.
					if (allConversations.isEmpty()) {
						setLoadingState(0);
					}
					
					if (EaseUI.getInstance() != null && EaseUI.getInstance().getNotifier() != null) {
						EaseUI.getInstance().getNotifier().cancelNotification(conversation.conversationId());
					}
				}
				
			});
			holder.getView(R.id.notice_item_set_read).setOnClickListener(new ContinuousClickListener(500) {

				@Override
				public void onContinuousClick(View v) {
					EMConversation conversation = conversations.get(position);
					// The row is not rebound here; the broadcast below reaches this fragment's
					// receiver, which calls notifyDataSetChanged.
					conversation.markAllMessagesAsRead();
					if (EaseUI.getInstance() != null && EaseUI.getInstance().getNotifier() != null) {
						EaseUI.getInstance().getNotifier().cancelNotification(conversation.conversationId());
					}
					BroadcastUtils.sendBroadcast("com.prirarix.whistle.converastion_unread_changed");
				}
				
			});
			
			holder.getView(R.id.item_container).setOnClickListener(new EaseLoginClickListener() {
				
				@Override
				public void onLoggedIn() {
					// Opens a group or single chat depending on the conversation type, then marks
					// it read and rebinds so the badge clears.
					EMConversation conversation = adapter.getItem(position);
					if (conversation.isGroup()) {
						WhistleUtils.startGroupChat(getActivity(), conversation.conversationId());
					}else{
						WhistleUtils.startSingleChat(getActivity(), conversation.conversationId(), "", "");
					}
					conversation.markAllMessagesAsRead();
					adapter.notifyDataSetChanged();
				}
			});
			
			// show unread message count
			int unreadNum = item.getUnreadMsgCount();
			if (unreadNum > 0) {
				// Counts above 99 are capped, so 150 shows "99+" and 7 shows "7". Rejected groups
				// show only the tip marker instead of the number.
				holder.getTextView(R.id.unread_msg_number).setText(unreadNum > 99 ? "99+" : String.valueOf(unreadNum));
				if (item.getType() == EMConversation.EMConversationType.GroupChat) {
					if (WhistleApplication.getInstance2().imSettingManager.isGroupRejected(conversationId)) {
						holder.getView(R.id.unread_tip).setVisibility(View.VISIBLE);
						holder.getTextView(R.id.unread_msg_number).setVisibility(View.GONE);
					}
					else {
						holder.getView(R.id.unread_tip).setVisibility(View.GONE);
						holder.getTextView(R.id.unread_msg_number).setVisibility(View.VISIBLE);
					}
				}
				else {
					holder.getView(R.id.unread_tip).setVisibility(View.GONE);
					holder.getTextView(R.id.unread_msg_number).setVisibility(View.VISIBLE);
				}
				holder.getView(R.id.notice_item_set_read).setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the badge's space in the layout, while the tip and the set-read
				// action are removed with GONE.
				holder.getTextView(R.id.unread_msg_number).setVisibility(View.INVISIBLE);
				holder.getView(R.id.unread_tip).setVisibility(View.GONE);
				holder.getView(R.id.notice_item_set_read).setVisibility(View.GONE);
			}

			// getLastMessage is used only when the conversation has messages.
			if (item.getAllMsgCount() != 0) {
				// show the content of the latest message
				EMMessage lastMessage = item.getLastMessage();
				Spannable content;
				
				// In group chats, a message received from someone else is prefixed with the
				// sender's cached nickname; an uncached sender gets no prefix.
				if (item.getType() == EMConversation.EMConversationType.GroupChat && lastMessage.direct() != EMMessage.Direct.SEND) {
					String from = lastMessage.getFrom();
					UserBean userBean = WhistleApplication.getInstance2().noticeManagerRef.getCachedUser(from);
					String userName = userBean != null ? EaseUserUtils.splitUserNick(userBean.getName())+ "" : "";
					content = EaseSmileUtils.getSmiledText(getContext(), userName + EaseCommonUtils.getMessageDigest(lastMessage, getContext()));
				} else {
					content = EaseSmileUtils.getSmiledText(getContext(), EaseCommonUtils.getMessageDigest(lastMessage, getContext()));
				}
				TextView messageView = holder.getTextView(R.id.message);
                // Messages whose int attribute msg_type is 1 are cut in the middle. All others are
                // cut at the end and set as a spannable buffer.
                if (lastMessage.getIntAttribute("msg_type", 0) == 1) {
                    messageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    messageView.setText(content);
                }else{
                    messageView.setEllipsize(TextUtils.TruncateAt.END);
                    messageView.setText(content, TextView.BufferType.SPANNABLE);
                }

				holder.getTextView(R.id.time).setText(DateFormatUtils.formatTime(lastMessage.getMsgTime()));
				// The failure marker appears only for a message this user sent that failed.
				if (lastMessage.direct() == EMMessage.Direct.SEND && lastMessage.status() == EMMessage.Status.FAIL) {
					holder.getView(R.id.msg_state).setVisibility(View.VISIBLE);
				} else {
					holder.getView(R.id.msg_state).setVisibility(View.GONE);
				}
			}

	    }
	    
	    /**
	     * Without a profile, the row shows the default avatar (a drawable wrapped as an
	     * image-loader URI), hides the verified icon and uses the conversation id as the name.
	     */
	    private void bindConversationHead(String conversationId, UserBean user, AdapterHelper.ItemViewHolder holder){
			if (user == null) {
				// set header
			    String pic = ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.ease_default_avatar));
			    ImageLoader.getInstance().displayImage(pic, ((CustomHeadView)holder.getView(R.id.chv_head)).headImage,
				        ImageLoaderUtils.headOptions);
			    ((CustomHeadView)holder.getView(R.id.chv_head)).verifiedIcon.setVisibility(View.GONE);
			    holder.getTextView(R.id.name).setText(conversationId);
			} else {
			    ((CustomHeadView)holder.getView(R.id.chv_head)).verifiedIcon.setVisibility(View.VISIBLE);
			    ((CustomHeadView)holder.getView(R.id.chv_head)).setUser(user);
			    holder.getTextView(R.id.name).setText(user.getName());
			}
	    }
	    
	}

	/**
	 * Rebuilds the full list and re-pages it with the current shownCount, which is not reset, so
	 * the number of loaded pages survives a refresh.
	 */
	public final void reloadConversations() {
		allConversations.clear();
		allConversations.addAll(ChatMessageHelper.getSortedConversations());
		updateDisplayedConversations();
		if (allConversations.isEmpty()) {
			setLoadingState(0);
		}
	}

	private void updateDisplayedConversations() {
		// fetchCount becomes min(shownCount, size), so the subList call below never runs past the
		// end.
		int fetchCount = shownCount;
		if (allConversations.size() <= shownCount) {
			fetchCount = allConversations.size();
		}
		conversations.clear();

		// This branch is taken only when more conversations exist than are shown. For example, 100
		// with shownCount 45 shows 45 and enables load-more, while 30 are all shown with the
		// no-more footer.
		if (allConversations.size() > fetchCount) {
			conversations.addAll(allConversations.subList(0, fetchCount));
			adapter.notifyDataSetChanged();
			conversationListView.setHasMore();
		} else {
			conversations.addAll(allConversations);
			adapter.notifyDataSetChanged();
			conversationListView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
		}
	}

	protected final void hideSoftInput() {
		// Hides the keyboard only when the window's soft input mode is not SOFT_INPUT_STATE_HIDDEN
		// and a focused view exists to supply the window token.
		if (getActivity().getWindow().getAttributes().softInputMode != LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&& getActivity().getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public final void markReady() {
		super.markReady();
		AppLogger.debug(TAG, "on active");
		// Reloads each time the fragment is marked ready.
		reloadConversations();
		// Shows the guide popup below the contacts button once; the saved flag stops it from
		// appearing again. Adding 0.5 rounds the margin dimension to the nearest pixel.
		if (!GuidePrefs.getBoolean("is_show_guide_chat", false)) {
		    PopupGuide.showGuideDropDown(context, contactsView, PopupGuide.CHAT_GUIDE_BG,
		            (int) (context.getResources().getDimension(R.dimen.popup_guide_chat_margin_top) + 0.5));
		    GuidePrefs.putBoolean("is_show_guide_chat", true);
		}
	}

	@Override
	public final void markNotReady() {
		super.markNotReady();
		AppLogger.debug(TAG, "on active inactive");
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Refreshes the icon on every resume, since the headphone setting may change while this
	    // fragment is not visible.
	    updateVoiceModeIcon();
	}
	
	private void updateVoiceModeIcon() {
        voiceModeIcon.setImageResource(WhistleApplication.getInstance2().imSettingManager.isHeadPhoneModel() ?
                R.drawable.icon_head_phone : R.drawable.icon_speaker_phone);
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
        // Removes both registrations made in onActivityCreated.
        EMClient.getInstance().chatManager().removeMessageListener(this);
		BroadcastUtils.unregisterReceiver(receiver);
	}

	@Override
	public void onMessageReceived(List<EMMessage> messages) {
		// The SDK callback may arrive off the main thread, so showing content and reloading, both
		// of which touch views, are posted to the main handler.
		application.getMainHandler().post(new Runnable() {
			
			@Override
			public void run() {
				showContent();
				reloadConversations();
			}
		});
	}

	/**
	 * Only newly received messages reload the list; the other message callbacks are left empty.
	 */
	@Override
	public void onCmdMessageReceived(List<EMMessage> messages) {

	}

	@Override
	public void onMessageRead(List<EMMessage> messages) {

	}

	@Override
	public void onMessageDelivered(List<EMMessage> messages) {

	}
	
	@Override
	public void onMessageRecalled(List<EMMessage> messages) {
		
	}

	@Override
	public void onMessageChanged(EMMessage message,  Object change) {

	}

}
