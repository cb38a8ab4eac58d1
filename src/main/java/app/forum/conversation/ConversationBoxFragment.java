/*
 * Shows one forum module's conversations as a paged list and passes a tapped conversation to the
 * host activity. LoadConversationsTask fetches one page at a time from the forum service. It
 * creates ConversationAdapter on the first page and appends later pages to it, and the scroll
 * listener starts the next load once the end of the list is visible. The lifecycle callbacks, the
 * menu and the task share currentPage, hasMore, footerView and loadTask. A refresh, or a reload
 * after a new conversation, sets currentPage back to -1 before a new task runs.
 */
package app.forum.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.history.in.pics.R;

import app.core.common.BaseAsyncTask;
import app.core.common.ThemeUtils;
import app.core.model.forum.ConversationItem;
import app.core.model.forum.ConversationPage;
import app.core.data.forum.Forum;
import app.core.service.response.ServiceResult;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Needs a long ARG_MODULE_ID in its arguments. onCreate must run before onActivityCreated, because
 * the latter uses applicationContext to look up the forum.
 */
public class ConversationBoxFragment extends Fragment {

	public View footerView;
	public OnConversationSelectedListener listener;
	public ListView listView;
	public TextView emptyView;
	public ConversationAdapter adapter;
	public ApplicationContext applicationContext;
	public Forum forum;
	/**
	 * currentPage is the last page loaded successfully, and -1 means none, so the next request
	 * asks for page currentPage + 1 = 0. pageSize is both the request size and the limit that
	 * decides whether a page was the last one.
	 */
	public int currentPage = -1, pageSize = 20;
	/**
	 * hasMore decides whether the loading footer is shown and whether scrolling may start another
	 * load.
	 */
	public boolean hasMore = true, loading = false;
	/**
	 * The most recent load. Its status decides whether a refresh or a scroll may start another
	 * one, and whether onActivityCreated can reuse the existing adapter.
	 */
	public LoadConversationsTask loadTask;

	/**
	 * Read from the ARG_MODULE_ID argument and passed to the forum service, the selection listener
	 * and the activities this fragment launches.
	 */
	public long moduleId;

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, returning -1 if the attribute has no
	 * dimension.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] abSzAttr = {R.attr.actionBarSize};
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	/**
	 * Only starts a fade. The bar becomes GONE when HideProgressListener sees the animation end,
	 * and nothing happens once the fragment has no view.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * List positions count the padding header as position 0, so adapter row n is at list position
	 * n + 1. For example, a tap at position 3 opens adapter item 2.
	 */
	public final void openConversation(int position) {
		ConversationItem conversation = adapter.getItem(position - 1);

		// Keeps the whole item in the shared navigation state, because the listener receives only
		// the module id and the conversation id.
		applicationContext.navigationState.selectedConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);
	}

	/**
	 * Made visible before each load; fadeOutProgress hides it again afterwards.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		try {
			final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);

			moduleId = this.getArguments().getLong("ARG_MODULE_ID");
			forum = applicationContext.forumService.getForum(moduleId);

			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (applicationContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			listView = (ListView) view.findViewById(R.id.list);
			// The list and the empty view both start hidden, and whichever applies is shown once
			// the data is known.
			listView.setVisibility(View.GONE);

			// Add padding for header
			View paddingView = new View(getActivity());
			// The spacer is the action bar height plus 2 dp tall, so the first row starts below an
			// action bar drawn over the list.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(applicationContext, 2.0F));
			paddingView.setLayoutParams(params);
			paddingView.setMinimumHeight(getActionBarHeight());
			paddingView.setClickable(true);
			listView.addHeaderView(paddingView);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					openConversation(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// load the next page once the end of the list is reached
					if (hasMore == true) {
						if (visibleItemCount > 0 && totalItemCount > 0) {
							if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
								if (loading == false) {
									// A new page is requested only after the previous task has
									// finished, so scroll events never start overlapping loads.
									if (loadTask != null && loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
										loadTask = new LoadConversationsTask();
										loadTask.execute();
									}
								}
							}
						}

					}

				}
			});

			// The footer shows a loading row at the end of the list while more pages may exist.
			// onPostExecute removes it after the last page.
			if (hasMore == true) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// When an earlier task has finished, the view is rebuilt from the existing adapter
			// instead of reloading, and the empty view is shown if there are no rows. A task that
			// is still running attaches its adapter itself in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// No load has started yet, so page 0 is requested.
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 matches the new-conversation activity started from the menu. Result code
		// 1 reloads the list from the first page.
		if (requestCode == 8) {
			if (resultCode == 1) {
				// reset adapter
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();

					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				// reload page
				currentPage = -1;
				// With currentPage at -1 this task asks for page 0. Its onPreExecute adds the
				// footer back if the previous load had reached the end.
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Selections go to the host activity, so a host that does not implement the interface
			// fails here, when the fragment is attached.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
		applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);


			// The icon tint depends on the current theme's action bar background: white when that
			// colour parses to pure white, grey600 otherwise.
			if (ColorUtils.parseColor(applicationContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				ThemeUtils.tintMenuItem(applicationContext, refreshItem, R.color.white);
				newConversationItem.setIcon(R.drawable.pencil_outline);
				ThemeUtils.tintMenuItem(applicationContext, newConversationItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				ThemeUtils.tintMenuItem(applicationContext, refreshItem, R.color.grey600);
				newConversationItem.setIcon(R.drawable.pencil_outline);
				ThemeUtils.tintMenuItem(applicationContext, newConversationItem, R.color.grey600);
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// assign custom view
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.menu_refresh) {
			// Refresh is ignored while a load is still running, so two tasks never append to the
			// same adapter.
			if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
				// Rows are cleared first so old pages are not mixed with the reloaded page 0.
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();

					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				currentPage = -1;
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		} else if (itemId == R.id.menu_new_conversation) {
			// A user who is not signed in is sent to sign in instead. That activity is started
			// without a request code, so the list is not reloaded afterwards.
			if (!forum.isLoggedIn()) {
				Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				applicationContext.startActivity(intent);
			} else {
				Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				// onActivityResult checks request code 8 to reload the list after a conversation
				// is created.
				startActivityForResult(intent, 8);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		refreshItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * ArrayAdapter keeps the list passed to it, so items and the rows that addAll extends are the
	 * same list, and getView reads rows through items.
	 */
	public class ConversationAdapter extends ArrayAdapter<ConversationItem> {
		public int layoutResId;
		public List<ConversationItem> items;
		public LayoutInflater inflater;
		public ApplicationContext appContext;

		/**
		 * textViewResourceId only goes to ArrayAdapter. getView inflates the rows from
		 * layoutResId.
		 */
		public ConversationAdapter(Context context, int textViewResourceId, List<ConversationItem> objects, int layoutResId_) {
			super(context, textViewResourceId, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			items = objects;
			layoutResId = layoutResId_;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				ConversationViewHolder holder;
				// A row is inflated only when none is recycled. The holder keeps the child views
				// in the row's tag, so recycled rows skip the lookups.
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);
					holder = new ConversationViewHolder();
					holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
					convertView.setTag(holder);
				} else {
					holder = (ConversationViewHolder) convertView.getTag();
				}

				ConversationItem conversation = items.get(position);

				// Set author view, icon
				String authorName = null;
				String authorIcon = null;
				if (conversation.userInfo != null) {
					// Get user info if available
					if (conversation.userInfo.containsKey(conversation.authorName)) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> userInfo = (HashMap<String, Object>) conversation.userInfo.get(conversation.authorName);
						if (userInfo.containsKey("icon_url")) {
							authorIcon = (String) userInfo.get("icon_url");
						}
						if (userInfo.containsKey("username")) {
							authorName = new String((byte[]) userInfo.get("username"));
						}
					}
				}

				// Load thumbnail
				if (authorIcon != null && authorIcon.length() > 0) {
					Uri uri = Uri.parse(authorIcon);
					PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
					builder.setAutoPlayAnimations(true);
					// Passing the old controller lets Fresco reuse it when a row is recycled for
					// another conversation.
					builder.setOldController(holder.avatarView.getController());
					DraweeController controller = builder.build();
					holder.avatarView.setController(controller);
				} else {
					// A row with no icon URL gets the theme's default avatar, which replaces
					// whatever a recycled row was showing.
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				if (authorName == null) {
					authorName = conversation.authorName;
				}
				holder.authorView.setText(authorName);

				// Set time view
				Date date = conversation.date;
				if (date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// A date from today shows only the time and an older date shows only the date,
					// both in the device's time zone.
					if (DateUtils.isSameDay(date, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					// Cleared so that a recycled row does not keep another conversation's time.
					holder.timeView.setText("");
				}

				// set theme for title, content, footer
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// A null or empty title hides the title view rather than leaving a blank line.
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return convertView;
		}
	}

	/**
	 * The child views of one row, stored in that row's tag.
	 */
	public class ConversationViewHolder {
		public TextView titleView;
		public TextView authorView;
		public SimpleDraweeView avatarView;
		public TextView contentView;
		public TextView timeView;
	}

	/**
	 * Loads page currentPage + 1. currentPage moves forward only when a result succeeds, so after
	 * a failure the next load asks for the same page again.
	 */
	public class LoadConversationsTask extends BaseAsyncTask<Void, Void, ServiceResult<ConversationPage>> {
		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			// A load from page 0 pages on again, with a new loading footer.
			if (currentPage == -1 && !hasMore) {
				hasMore = true;
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}
			showProgressBar();
		}

		@Override
		public ServiceResult<ConversationPage> doInBackground(Void... params) {
			try {
				// For example, currentPage -1 requests page 0 and currentPage 2 requests page 3.
				int pageNumber = currentPage + 1;
				return applicationContext.forumService.getConversations(moduleId, pageNumber, pageSize);
			} catch (Exception ex) {
				// An exception is logged and leads to a null result, which onPostExecute handles
				// as a failure.
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(ServiceResult<ConversationPage> input) {
			// Once the fragment is detached, its views and getString can no longer be used, so the
			// result is dropped.
			if (!isAdded()) {
				return;
			}
			if (input != null && input.success && input.data != null && input.data.items != null && input.data.items.size() >= 0) {
				currentPage++;

				// check if adapter is created or not
				if (adapter == null) {
					if (applicationContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, input.data.items, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, input.data.items, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					// Later pages are appended. setAdapter runs again only if the list view has no
					// adapter, as after its view has been rebuilt.
					adapter.addAll(input.data.items);

					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// A short page marks the end: 13 items with pageSize 20 sets hasMore to false. A
				// full page of 20 leaves it true, so one more request follows and may return no
				// items.
				if (input.data.items.size() < pageSize) {
					hasMore = false;
				}

				if (hasMore == false) {
					listView.removeFooterView(footerView);
				}

				if (adapter != null && adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// On page 0 the list scrolls to the first row below the padding header, so a
				// refresh starts again at the top.
				if (currentPage == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				fadeOutProgress();
			} else {
				// Rows already shown stay visible; with none, the empty view is shown.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				// Show an error message if loading did not succeed
				String msg;
				if (input != null && input.message != null && input.message.length() > 0) {
					msg = input.message;
				} else {
					// The service's message is used when there is one; a null or empty message
					// falls back to the standard error string.
					msg = getString(R.string.standard_error_message);
				}

				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			}
			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... value) {
		}
	}

	/**
	 * Hides the bar when the fade ends, because the animation alone does not change the view's
	 * visibility.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(ProgressBar.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	/**
	 * Implemented by the host activity, which receives the module id and the conversation's id
	 * string.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String messageId);
	}
}
