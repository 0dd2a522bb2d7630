/*
 * Shows a forum module's account screen as two cards. One card holds sign-in and sign-up rows or
 * the signed-in user's actions, and the other holds extra forum pages. After the activity is
 * created, the fragment reads the module id, looks up the shared session object, hides both card
 * views and starts LoadAccountTask. That task loads the forum config in the background, then logs
 * in and loads the account when none is cached. Its result rebuilds both cards and fades out the
 * progress bar. Each card row carries a key string that its click listener maps to an activity
 * launched with the module id. Confirming sign-out clears the session's account and stored URLs
 * before a background sign-out and a module reload.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.football.news.magazine.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.data.model.ForumModule;
import app.core.helper.BaseAsyncTask;
import app.core.helper.IconTinter;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Application-wide context, cast in onCreate. It gives access to forumManager, preferences and
     * themeManager, which the tasks, cards and headers below all use.
     */
    public ApplicationContext appContext;
    /**
     * Module state for moduleId, looked up in onActivityCreated. The cards read its feature flags
     * and account when they build rows, and the sign-out dialog clears its account.
     */
    public ForumModule session;
    public long moduleId;
    public CardViewNative accountCardView;
    public CardViewNative extrasCardView;
    /**
     * Most recently started load. Only the refresh handler checks its status before replacing it,
     * while onActivityCreated and onActivityResult start a new task unconditionally.
     */
    public LoadAccountTask loadTask;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, Android does not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host passes the module id in the arguments Bundle. getLong returns 0 when the key is
        // absent, and the session lookup then uses id 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        session = appContext.forumManager.getModule(moduleId);

        // Load Account View
        accountCardView = getActivity().findViewById(R.id.card_account);
        // Both card views stay hidden until LoadAccountTask.onResult fills them, so at first only
        // the progress bar is seen.
        accountCardView.setVisibility(View.GONE);

        // Load Extras View
        extrasCardView = getActivity().findViewById(R.id.card_forum);
        extrasCardView.setVisibility(View.GONE);

        // Load jobs
        loadTask = new LoadAccountTask();
        // session and moduleId are assigned above, before this call, because the task's background
        // step and its result both read them.
        loadTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate menu
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        // Any exception while finding items, wiring search or tinting icons is logged, and the
        // menu keeps whatever state it had reached.
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search is hidden only for a guest when guest search is off. For example, a signed-in
            // user passes this check even if guest search is disabled.
            if (!session.isGuestSearchEnabled() && !session.isSignedIn()) {
                searchMenuItem.setVisible(false);
            } else if (getActivity() instanceof MainActivity) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();

                // ActionBarBgColor is a theme string that parseColor turns into an int, so the
                // comparison below is against an exact colour value.
                int backgroundColor = ColorUtils.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor);
                // Opaque white is the one action bar colour that picks the grey icon tint; every
                // other colour uses white.
                if (backgroundColor != Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    IconTinter.tint(appContext, refreshMenuItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    IconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme picks the dark or light layout. Inflating with a null parent means the
        // container's layout params are not applied to the root.
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 111 re-runs the full load and rebuilds both cards. Other codes reach only
        // the superclass.
        if (requestCode == 111) {
            // Load jobs
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            // A refresh tap while a load is still running is ignored. Only a missing task or a
            // FINISHED task is replaced.
            if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }
        // Every item, including refresh, falls through to the superclass, so the return value
        // always comes from it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the options menu shows again whenever this fragment comes back
        // to the foreground.
        setMenuVisibility(true);
    }

    /**
     * Loads config and account off the main thread. onStart shows the progress bar, and onResult
     * builds the cards. onResult does not look at the Boolean, so a failed load still shows cards
     * built from the current session state.
     */
    public class LoadAccountTask extends BaseAsyncTask<Void, Void, Boolean> {
        public LoadAccountTask() {
        }

        @Override
        public void onStart() {
            showProgressBar();
        }

        @Override
        public Boolean runInBackground(Void... args) {
            try {
                // The config is fetched only while it is missing, so later refreshes reuse the
                // config already on the session.
                if (session.forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                // When an account is already cached, login and the account fetch are both skipped,
                // and the refresh only rebuilds the cards from existing state.
                if (session.account == null) {
                    // login
                    boolean result = appContext.forumManager.isLoggedIn();
                    if (!result) {
                        // Login uses the base URL and URL stored in preferences for this session.
                        // Sign-out sets both to null before reloading.
                        String baseUrl = appContext.preferences.getBaseUrl(session);
                        String url = appContext.preferences.getUrl(session);
                        appContext.forumManager.logIn(baseUrl, url);
                    }

                    // load account details
                    appContext.forumManager.loadAccount(moduleId);
                }
                return true;
            } catch (Exception e) {
                // Any exception in config, login or account loading skips the remaining steps and
                // makes the result false.
                ErrorLogger.log(e);
                return false;
            }
        }

        @Override
        public void onUpdate(Void... args) {
        }

        @Override
        public void onResult(Boolean result) {
            // The task can finish after the fragment is detached, when getString and the views can
            // no longer be used, so the result is dropped.
            if (!isAdded())
                return;

            AccountCard accountCard = new AccountCard(appContext);
            accountCard.init();
            // The first load sets a card. Later loads replace the existing one, so each refresh
            // swaps the card instead of keeping a stale one.
            if (accountCardView.getCard() == null)
                accountCardView.setCard(accountCard);
            else
                accountCardView.replaceCard(accountCard);
            accountCardView.setVisibility(View.VISIBLE);

            ExtrasCard extrasCard = new ExtrasCard(appContext);
            extrasCard.init();
            if (extrasCardView.getCard() == null)
                extrasCardView.setCard(extrasCard);
            else
                extrasCardView.replaceCard(extrasCard);
            extrasCardView.setVisibility(View.VISIBLE);

            // The progress bar fades only after both cards are visible, so the content does not
            // appear blank during the fade.
            fadeOutProgress();
        }
    }

    /**
     * Needs searchView assigned first. onCreateOptionsMenu calls this only after reading the
     * action view.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Binds the search view to the searchable configuration of the host activity's
                // component.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            // Submits go to onQueryTextSubmit, which opens the forum search screen. Close events
            // go to onClose.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgressBar() {
        try {
            // If the fragment has no view yet, getView() returns null, and the resulting exception
            // is caught and logged instead of crashing onStart.
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void fadeOutProgress() {
        try {
            // Called from the task result, so a missing view just skips the fade.
            if (getView() != null) {
                ProgressBar progress = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The fade alone does not change the view's visibility. Without the listener
                // setting GONE at the end, the bar would be drawn again once the animation stops.
                anim.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling. Only a submit
        // starts a search.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Opens ForumSearchActivity with the module id and the query.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        // Collapsing returns the bar to its icon, so the search field is closed when the user
        // comes back from the results.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // Returning true marks the submit as handled, so SearchView does not launch its own search
        // intent.
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView run its default close behaviour.
        return false;
    }

    /**
     * Hides its progress bar when the fade-out animation ends. fadeOutProgress attaches one to
     * each fade.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    public class SignOutTask extends BaseAsyncTask<Void, Void, Void> {
        /**
         * Holds the boolean that forumManager.signOut returns. It is written on the background
         * thread.
         */
        public boolean signedOut = false;

        @Override
        public void onStart() {
        }

        @Override
        public Void runInBackground(Void... params) {
            // The result of the sign-out call is kept in signedOut. Reset runs whether or not that
            // call succeeded.
            signedOut = appContext.forumManager.signOut(moduleId);
            // Resets the manager's state after the sign-out call, whatever that call returned.
            appContext.forumManager.reset();
            return null;
        }

        @Override
        public void onUpdate(Void... progressStatus) {
        }

        @Override
        public void onResult(Void result) {
            try {
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Rebuilt from the session on every load, so its header and rows always match the sign-in
     * state at the time of the last onResult.
     */
    public class AccountCard extends CardWithList {
        /**
         * Filled anew by initChildren on each build, so items from an earlier build are not kept.
         */
        public List<ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public View setupChildView(int position, ListObject row, View convertView, ViewGroup parent) {
            // The child layout comes from getChildLayoutId, and each row's label, value and icon
            // come from the AccountItem built in initChildren.
            TextView rowLabel = convertView.findViewById(R.id.row_label);
            TextView rowValue = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);
            AccountItem item = (AccountItem) row;
            rowLabel.setText(item.label);
            rowValue.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Tinting the icon with the value text's current colour makes it follow the dark or
            // light row layout without a separate colour per theme.
            icon.setColorFilter(rowValue.getCurrentTextColor());
            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeader header = new AccountHeader(getContext());
            // The user name becomes the title only when signed in and not empty. Otherwise the
            // generic account title is used and avatarUrl stays null, so the header shows the
            // default avatar.
            if (session.isSignedIn() && !TextUtils.isEmpty(session.account.userName)) {
                header.setTitle(session.account.userName);
                header.avatarUrl = session.account.avatarUrl;
            } else {
                header.setTitle(ForumAccountFragment.this.getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // Signed out gives Sign in, then Sign up if enabled. Signed in gives Messages and
            // Conversations when each is enabled, then Profile and Sign out. For example, signed
            // in with messages on and conversations off gives Messages, Profile, Sign out.
            items = new ArrayList<>();
            if (!session.isSignedIn()) {
                AccountItem signin = new AccountItem(this);
                signin.label = ForumAccountFragment.this.getString(R.string.sign_in);
                signin.key = "SIGNIN";
                signin.iconRes = R.drawable.account_outline;
                items.add(signin);
            }
            if (!session.isSignedIn() && session.isSignUpEnabled()) {
                AccountItem signup = new AccountItem(this);
                signup.label = ForumAccountFragment.this.getString(R.string.sign_up);
                signup.key = "SIGNUP";
                signup.iconRes = R.drawable.account_outline;
                items.add(signup);
            }
            if (session.isSignedIn() && session.isMessagesEnabled()) {
                AccountItem messages = new AccountItem(this);
                messages.label = ForumAccountFragment.this.getString(R.string.messages);
                messages.key = "MESSAGE";
                messages.iconRes = R.drawable.message_text_outline;
                items.add(messages);
            }
            if (session.isSignedIn() && session.isConversationsEnabled()) {
                AccountItem conversations = new AccountItem(this);
                conversations.label = ForumAccountFragment.this.getString(R.string.conversations);
                conversations.key = "CONVERSATION";
                conversations.iconRes = R.drawable.message_text_outline;
                items.add(conversations);
            }
            if (session.isSignedIn()) {
                AccountItem profile = new AccountItem(this);
                profile.label = ForumAccountFragment.this.getString(R.string.profile);
                profile.key = "PROFILE";
                profile.iconRes = R.drawable.account_outline;
                items.add(profile);
            }
            if (session.isSignedIn()) {
                AccountItem signout = new AccountItem(this);
                signout.label = ForumAccountFragment.this.getString(R.string.sign_out);
                signout.key = "SIGNOUT";
                signout.iconRes = R.drawable.logout_variant;
                items.add(signout);
            }
            return items;
        }

        @Override
        public void initCard() {
        }

        /**
         * Its key picks the action in the click handler. label, iconRes and key are set by
         * initChildren after construction.
         */
        public class AccountItem extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String key;

            public AccountItem(Card parentCard) {
                super(parentCard);
                // Binding in the constructor makes every row built by initChildren clickable
                // without a separate step.
                bindClick();
            }

            public final void bindClick() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject card) {
                        // Each row built in initChildren sets key, so equals is called on a
                        // non-null string.
                        AccountItem item = (AccountItem) card;
                        if (item.key.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.key.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.key.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.key.equals("PROFILE")) {
                            // Signed-in state is checked again at click time because the session
                            // can change after the card was built.
                            if (session.isSignedIn()) {
                                // Profile
                                Intent i = new Intent(appContext, ForumProfileActivity.class);
                                i.putExtra("ARG_MODULE_ID", moduleId);
                                i.putExtra("ARG_USER_NAME", session.account.userName);
                                i.putExtra("ARG_USER_ID", session.account.userId);
                                getActivity().startActivity(i);
                            }
                        } else if (item.key.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in is started through the host activity with request code 3,
                            // and sign-up below with code 7.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.key.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.key.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first. The negative button has no
                            // listener, so No only dismisses the dialog.
                            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt))
                                    .setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {

                                        // Clears the cached account and stored URLs before the
                                        // background sign-out, so the module reload sees a
                                        // signed-out session. The cast requires the host to be
                                        // MainActivity, or it throws ClassCastException.
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            //sign-out
                                            session.account = null;
                                            // With both URLs null, the next login attempt reads
                                            // null from preferences for this session.
                                            appContext.preferences.setBaseUrl(session, null);
                                            appContext.preferences.setUrl(session, null);
                                            (new SignOutTask()).execute();
                                            // refresh
                                            ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    }).setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null);
                            builder.show();
                        }
                    }
                });
            }
        }

        /**
         * Header used by AccountCard. It shows the account avatar, or a default avatar for the
         * theme, next to the title.
         */
        public class AccountHeader extends CardHeader {
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    //Retrieve elements
                    SimpleDraweeView avatar = view.findViewById(R.id.card_header_ico);
                    if (avatar != null) {
                        try {
                            // A non-empty URL loads the avatar from that URI. Otherwise a bundled
                            // default avatar is chosen to match the dark or light theme.
                            if (!TextUtils.isEmpty(avatarUrl)) {
                                // Passing the old controller lets Fresco reuse it when the header
                                // view is bound again. Animated images are not auto-played.
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(avatar.getController()).build();
                                avatar.setController(controller);
                            } else {
                                if (appContext.themeManager.isDarkTheme()) {
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(avatar.getController()).build();
                                    avatar.setController(controller);
                                } else {
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(avatar.getController()).build();
                                    avatar.setController(controller);
                                }
                            }

                        } catch (Exception ex) {
                            // A failure to build or set the image controller is logged, and the
                            // title below is still set.
                            ErrorLogger.log(ex);
                        }
                    }
                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle is the text set through setTitle in initCardHeader.
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists forum-wide pages that do not depend on sign-in. With both features disabled, the card
     * has a header and no rows.
     */
    public class ExtrasCard extends CardWithList {
        public List<ListObject> items;

        public ExtrasCard(Context context) {
            super(context);
        }

        @Override
        public View setupChildView(int position, ListObject row, View convertView, ViewGroup parent) {
            // Same row layout and icon tinting as AccountCard, but it reads ExtrasItem rows.
            TextView rowLabel = convertView.findViewById(R.id.row_label);
            TextView rowValue = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);
            ExtrasItem item = (ExtrasItem) row;
            rowLabel.setText(item.label);
            rowValue.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(rowValue.getCurrentTextColor());
            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ExtrasHeader header = new ExtrasHeader(getContext());
            header.setTitle(ForumAccountFragment.this.getString(R.string.forum));
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            items = new ArrayList<>();
            // Rows follow the module flags in a fixed order. With both enabled, the order is
            // People, then Statistics.
            if (session.isPeopleEnabled()) {
                ExtrasItem people = new ExtrasItem(this);
                people.label = ForumAccountFragment.this.getString(R.string.people);
                people.key = "PEOPLE";
                people.iconRes = R.drawable.account_outline;
                items.add(people);
            }
            if (session.isStatisticsEnabled()) {
                ExtrasItem stats = new ExtrasItem(this);
                stats.label = ForumAccountFragment.this.getString(R.string.statistics);
                stats.key = "STATISTICS";
                stats.iconRes = R.drawable.label_variant_outline;
                items.add(stats);
            }
            return items;
        }

        @Override
        public void initCard() {
        }

        /**
         * Same shape as AccountItem. Its key is matched against PEOPLE or STATISTICS in the click
         * handler.
         */
        public class ExtrasItem extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String key;

            public ExtrasItem(Card parentCard) {
                super(parentCard);
                bindClick();
            }

            public final void bindClick() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject card) {
                        // Both keys open an activity with only the module id as an extra.
                        ExtrasItem item = (ExtrasItem) card;
                        if (item.key.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Shares the header layout with AccountHeader. An empty avatarUrl hides the icon view, so
         * only the title shows.
         */
        public class ExtrasHeader extends CardHeader {
            public String avatarUrl;

            public ExtrasHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    //Retrieve elements
                    SimpleDraweeView avatar = view.findViewById(R.id.card_header_ico);
                    if (avatar != null) {
                        // Unlike AccountHeader, there is no default image here. The icon view is
                        // hidden so the title alone fills the header.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            avatar.setVisibility(View.GONE);
                        } else {
                            try {
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(avatar.getController()).build();
                                avatar.setController(controller);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }
                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            // Title colour follows the theme, the same as in AccountHeader.
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }
}
