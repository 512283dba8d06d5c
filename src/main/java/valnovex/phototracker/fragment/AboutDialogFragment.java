/*
 * Builds the about screen in a single pass through onCreateView. It shows or hides the pro badge
 * and the buy and already-pro panels according to the license checks, writes a version line with
 * the package and installer, and makes store, web and social texts respond to link taps. It also
 * wires actions that send email, send the log, open the pro offer or launch the
 * support-development activity. Clicks that need an activity hand a callback to
 * getAvailableActivity. The donate path checks the legal pro state first and connectivity second
 * before it launches anything.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.EMailTrackHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.TravelTrackerHelper;
import valnovex.phototracker.activity.SupportDevelopmentActivity;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.EnvironmentUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;

public class AboutDialogFragment extends BaseFragment {

    private static final String TAG = "PhotoTracker";

    public static AboutDialogFragment newInstance() {
        return new AboutDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        resetTitleAndAddBackButton( view, R.id.top_toolbar );

        // The badge follows isProVersion, while the panels below follow isProLegalVersion. A pro
        // build that fails the legal check therefore shows the badge and the buy panels together.
        ImageView appProImageView = view.findViewById(R.id.app_pro_image);
        appProImageView.setVisibility(ProtectUtils.isProVersion() ? View.VISIBLE : View.GONE);

        TextView appCommentTextView = view.findViewById(R.id.app_comment_view);
        // ScrollingMovementMethod lets the comment text scroll within its view.
        appCommentTextView.setMovementMethod(new ScrollingMovementMethod());

        ViewGroup buyProFrame = view.findViewById(R.id.buy_pro_frame);
        ViewGroup buyProFrame2 = view.findViewById(R.id.buy_pro_frame2);
        ViewGroup alreadyProFrame2 = view.findViewById(R.id.already_pro_frame2);

        // The buy panels and the already-pro panels use opposite results of the same check, so
        // while that result stays the same, exactly one group is visible. Each line calls
        // isProLegalVersion again instead of reusing one result.
        buyProFrame.setVisibility( ProtectUtils.isProLegalVersion(getContext())
                ? View.GONE : View.VISIBLE );
        buyProFrame2.setVisibility( ProtectUtils.isProLegalVersion(getContext())
                ? View.GONE : View.VISIBLE );
        alreadyProFrame2.setVisibility( !ProtectUtils.isProLegalVersion(getContext())
                ? View.GONE : View.VISIBLE );

        ViewGroup alreadyProFrame = view.findViewById(R.id.already_pro_frame);
        alreadyProFrame.setVisibility(ProtectUtils.isProLegalVersion(getContext()) ? View.VISIBLE : View.GONE);

        Button buyProButton = view.findViewById(R.id.buy_pro_button);
        // Both buy buttons go through goToProVersion, so the pro offer is opened in one place.
        buyProButton.setOnClickListener( v -> goToProVersion() );

        Button buyProButton2 = view.findViewById(R.id.buy_pro_button2);
        buyProButton2.setOnClickListener( v -> goToProVersion() );

        TextView appVersionView2 = view.findViewById(R.id.app_version_view);
        String installer = ProtectUtils.getInstallerPackageName(getContext());
        // Produces two lines: the version title and version, then the package name and the
        // installer in parentheses. For example, the installer "x.y" gives "<package> (x.y)". An
        // installer for which isNullOrBlank is true leaves only the package name followed by a
        // space.
        appVersionView2.setText(String.format("%s %s\n%s %s",
                getResources().getText(R.string.app_version_title), EnvironmentUtils.getAppVersion(getContext()),
                ProtectUtils.getApplicationPackageName(getContext()),
                (StringUtils.isNullOrBlank(installer) ? StringUtils.EMPTY_STRING : "("+installer+")") ));

        TextView logTextView = view.findViewById(R.id.log_textview);
        // Tapping the log text passes the context to EMailTrackHelper.sendLog.
        logTextView.setOnClickListener( v -> EMailTrackHelper.sendLog(getContext()) );

        TextView playMarketFreeTextView = view.findViewById(R.id.play_market_free_text_view);
        TextView playMarketProTextView = view.findViewById(R.id.play_market_pro_text_view);
        TextView amazonFreeTextView = view.findViewById(R.id.amazon_free_text_view);
        // This store entry opens through startAmazonLink with the app package name instead of
        // through a link in its text.
        amazonFreeTextView.setOnClickListener( v ->
                getAvailableActivity( activity ->
                        ProtectUtils.startAmazonLink("valnovex.phototracker", activity)));
        TextView amazonProTextView = view.findViewById(R.id.amazon_pro_text_view);
        // Only the pro entry for this store is hidden; its table row is forced visible further
        // down.
        UIUtils.setVisibility(amazonProTextView, false);
        TextView huaweiFreeTextView = view.findViewById(R.id.huawei_free_text_view);
        TextView huaweiProTextView = view.findViewById(R.id.huawei_pro_text_view);
        TextView nashstoreTextView = view.findViewById(R.id.nashstore_free_text_view);
        TextView rustoreTextView = view.findViewById(R.id.rustore_free_text_view);

        // LinkMovementMethod makes the links inside these texts respond to taps. None of these
        // views has a click listener, so any target comes from the text itself.
        playMarketFreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        playMarketProTextView.setMovementMethod(LinkMovementMethod.getInstance());
        huaweiFreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        huaweiProTextView.setMovementMethod(LinkMovementMethod.getInstance());
        nashstoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
        rustoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView emailTextView = view.findViewById(R.id.app_email_textview);
        // The email text is set here in code, and a tap opens email through EMailTrackHelper
        // instead of following a link.
        emailTextView.setText(R.string.app_send_email);
        emailTextView.setOnClickListener( v -> EMailTrackHelper.sendEMail( getContext() ));
        TextView wwwTextView = view.findViewById(R.id.www_textview);
        wwwTextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView vkTextView = view.findViewById(R.id.app_vk_textview);
        vkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView telegramTextView = view.findViewById(R.id.app_telegram_textview);
        telegramTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ViewGroup donateFrame = view.findViewById(R.id.donate_frame);
        // The donate frame does not open anything directly; showSupportDevelopmentDialog decides
        // what happens.
        donateFrame.setOnClickListener( v -> showSupportDevelopmentDialog() );

        TextView privacyPolicyTextView = view.findViewById(R.id.privacy_policy_text_view);
        // The privacy text depends on isProVersion, not on the legal check, so a pro build that
        // fails the legal check still gets the pro policy.
        privacyPolicyTextView.setText(ProtectUtils.isProVersion()
                ? R.string.privacy_policy_pro : R.string.privacy_policy_free);
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView termsOfServiceTextView = view.findViewById(R.id.terms_of_service_text_view);
        termsOfServiceTextView.setText(R.string.terms_of_service);
        termsOfServiceTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TableRow amazonTableRow = view.findViewById(R.id.amazon_table_row);
        // Both store rows are made visible in code, whatever visibility the layout gives them.
        UIUtils.setVisibility(amazonTableRow, true);

        TableRow huaweiTableRow = view.findViewById(R.id.huawei_table_row);
        UIUtils.setVisibility(huaweiTableRow, true);

        return view;
    }

    private void goToProVersion() {
        // TravelTrackerHelper.goToProVersion receives the activity that getAvailableActivity
        // supplies.
        getAvailableActivity(TravelTrackerHelper::goToProVersion);
    }

    /**
     * Applies two gates in a fixed order. A build that is not legally pro gets the pro offer
     * dialog and stops there. Otherwise a failed connectivity check stops the flow, and only after
     * both pass does the activity from SupportDevelopmentActivity.newIntent start. For example, a
     * legal pro user who is offline reaches the second gate, so nothing is launched.
     */
    private void showSupportDevelopmentDialog() {
        if (!ProtectUtils.isProLegalVersion(getContext())) {
            GetProVersionHelper.showDialog(getContext());
            return;
        }
        if (!ConnectivityStatus.isConnectedWithMessage(getContext())) {
            return;
        }
        getAvailableActivity( activity -> activity.startActivity(SupportDevelopmentActivity.newIntent(getContext())) );
    }
}
