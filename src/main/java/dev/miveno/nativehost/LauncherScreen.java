/*
 * Builds the launcher's whole view tree in code and installs it as the activity's content: a logo,
 * a status card, a play button, a game-files card, a preferences card, and a hidden diagnostics
 * section. Button actions are the Runnables the owner passes in. The owner keeps the public
 * buttons, frame and output, and calls status to update the status text and spinner. The help
 * dialog's diagnostics choice toggles the hidden section.
 */
package dev.miveno.nativehost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class LauncherScreen {
    private final Activity activity;
    final Button play;
    final Button choose;
    final Button installed;
    final Button smoke;
    final Button unity;
    final Button graphics;
    final ImageView frame;
    final TextView output;
    private final TextView state;
    private final TextView detail;
    private final ProgressBar progress;

    /**
     * Converts density-independent units to pixels, rounded; at density 2.75, dp(16) gives 44.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView label(String value, float size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Rounded 16 dp background; a stroke of 0 means no border, which card uses.
     */
    private GradientDrawable panel(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(16));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Buttons fill the parent's width (-1) with content height (-2) and a 10 dp top margin, and
     * each click runs the given action.
     */
    private Button button(String value, int color, Runnable action) {
        Button view = new Button(activity);
        view.setText(value);
        view.setTextColor(0xFFF0F5FC);
        view.setTextSize(15);
        view.setAllCaps(false);
        view.setMinHeight(dp(50));
        view.setPadding(dp(16), dp(8), dp(16), dp(8));
        view.setBackground(panel(color, 0x445C87B0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(10);
        view.setLayoutParams(params);
        view.setOnClickListener(item -> action.run());
        return view;
    }

    /**
     * The Runnables are the owner's handlers for launch, file preparation, import, report copy and
     * the three diagnostic tests. Menu actions not passed in are wired here.
     */
    LauncherScreen(Activity host, Runnable launch, Runnable choose, Runnable installed,
            Runnable copyReport, Runnable smoke, Runnable unity, Runnable graphics) {
        activity = host;
        LinearLayout shell = new LinearLayout(host);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(0xFF0C0F13);
        host.setContentView(shell);
        // From API 30 the shell pads itself by the system bar and cutout insets and consumes them,
        // so children do not apply them again. Older versions use fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            shell.setOnApplyWindowInsetsListener((view, value) -> {
                Insets inset = value.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
                return WindowInsets.CONSUMED;
            });
            shell.requestApplyInsets();
        } else shell.setFitsSystemWindows(true);

        ScrollView scroll = new ScrollView(host);
        // Stretches the content to at least the screen height when it is shorter.
        scroll.setFillViewport(true);
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, -1));

        LinearLayout content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(28), dp(22), dp(32));
        scroll.addView(content);

        ImageView header = new ImageView(host);
        header.setImageResource(R.drawable.miveno_logo);
        header.setContentDescription(host.getString(R.string.ui_ravendroid_b77d3));
        header.setAdjustViewBounds(true);
        header.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(header, new LinearLayout.LayoutParams(-1, dp(190)));

        // Keeps only the version name before its first '-'; for example "2.1.0-beta" shows as
        // "2.1.0", and a name with no '-' shows whole.
        TextView heading = label("MOBILE  /  " + BuildConfig.VERSION_NAME.split("-", 2)[0],
                11, 0xFF83A9CF);
        heading.setLetterSpacing(0.14F);
        heading.setPadding(0, dp(8), 0, dp(28));
        content.addView(heading);

        LinearLayout readyCard = card(content);
        readyCard.addView(label(host.getString(R.string.ui_ready_to_deploy_ec5ed), 20, 0xFFF1F3F7));
        state = label(host.getString(R.string.ui_first_setup_91d38), 11, 0xFF8DBFEA);
        state.setPadding(0, dp(18), 0, dp(8));
        readyCard.addView(state);
        detail = label("", 15, 0xFFB7BECB);
        detail.setLineSpacing(dp(4), 1);
        readyCard.addView(detail);
        progress = new ProgressBar(host);
        readyCard.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28)));
        // The spinner stays hidden until status is called with preparing set.
        progress.setVisibility(View.GONE);
        play = button(host.getString(R.string.ui_launch_game_5e285), 0xFF397EC0, launch);
        play.setTextSize(18);
        content.addView(play);

        LinearLayout files = card(content);
        files.addView(label(host.getString(R.string.ui_game_files_9dedc), 20, 0xFFF1F3F7));
        TextView helper = label(host.getString(R.string.ui_bundled_game_info), 14, 0xFFAAB4C3);
        helper.setPadding(0, dp(12), 0, dp(8));
        files.addView(helper);
        this.choose = button(host.getString(R.string.ui_prepare_game_files), 0xFF252D39, choose);
        files.addView(this.choose);
        this.installed = button(host.getString(R.string.ui_import_from_installed_prototype_ab243),
                0xFF191F28, installed);
        files.addView(this.installed);
        // Hidden at first; the owner can show it through the public field.
        this.installed.setVisibility(View.GONE);
        LinearLayout preferences = card(content);
        preferences.addView(label(host.getString(R.string.ui_make_it_yours_dc271), 20, 0xFFF1F3F7));
        preferences.addView(button(host.getString(R.string.ui_controls_and_sensitivity_dd47b),
                0xFF252D39, () -> ControlPreferences.show(activity, null)));
        preferences.addView(button(host.getString(R.string.ui_edit_button_layout_92a0b),
                0xFF252D39, () -> activity.startActivity(new Intent(activity,
                        ControlEditorActivity.class))));
        preferences.addView(button(host.getString(R.string.ui_audio_b3773), 0xFF252D39,
                () -> new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.ui_game_audio_1790a))
                        .setMessage(activity.getString(
                                R.string.ui_use_your_phone_s_media_volume_buttons_to_a_0b2e6))
                        .setPositiveButton(activity.getString(R.string.ui_ok_2dfaa), null).show()));

        // The section is added before the help button, so it appears above that button when shown.
        // Its children are added further down.
        LinearLayout advanced = new LinearLayout(host);
        advanced.setOrientation(LinearLayout.VERTICAL);
        advanced.setPadding(0, dp(24), 0, 0);
        content.addView(advanced);
        advanced.setVisibility(View.GONE);
        content.addView(button(host.getString(R.string.ui_help_and_session_report_d54b4), 0xFF191F28,
                () -> new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.ui_ravendroid_help_689ab))
                        .setItems(new String[]{
                                activity.getString(R.string.ui_how_to_play_9e414),
                                activity.getString(R.string.ui_copy_last_session_report_6e7df),
                                activity.getString(R.string.ui_diagnostic_tools_90042),
                                activity.getString(R.string.ui_audio_library_license_50dcc)
                        }, (dialog, choice) -> {
                            // The choice index follows the item order: 0 how to play, 1 copy
                            // report, 2 diagnostics, 3 license. Index 2 reaches the final else.
                            if (choice == 0) new AlertDialog.Builder(activity)
                                    .setTitle(activity.getString(R.string.ui_deploy_8f72e))
                                    .setMessage(activity.getString(
                                            R.string.ui_choose_play_instant_action_select_a_map_an_2c16c))
                                    .setPositiveButton(activity.getString(R.string.ui_ok_2dfaa), null).show();
                            else if (choice == 1) {
                                // The report is copied by the owner's Runnable, and the toast
                                // appears after it returns.
                                copyReport.run();
                                Toast.makeText(activity, activity.getString(
                                        R.string.ui_session_report_copied_94f93), Toast.LENGTH_SHORT).show();
                            }
                            else if (choice == 3) {
                                // Reads the whole license asset into memory in 2 KiB chunks and
                                // shows it as UTF-8. A read failure shows a toast instead of the
                                // dialog.
                                try (InputStream input = activity.getAssets().open("third-party-audio.txt")) {
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[2048];
                                    for (int count; (count = input.read(buffer)) != -1; )
                                        bytes.write(buffer, 0, count);
                                    new AlertDialog.Builder(activity)
                                            .setTitle(activity.getString(R.string.ui_open_source_audio_library_ddaf2))
                                            .setMessage(new String(bytes.toByteArray(),
                                                    StandardCharsets.UTF_8))
                                            .setPositiveButton(activity.getString(R.string.ui_ok_2dfaa), null).show();
                                } catch (IOException error) {
                                    Toast.makeText(activity, activity.getString(
                                            R.string.ui_could_not_read_license_file_fcd69),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            else advanced.setVisibility(advanced.getVisibility() == View.VISIBLE
                                    ? View.GONE : View.VISIBLE);
                        }).show()));
        advanced.addView(label(host.getString(R.string.ui_diagnostics_for_support_adebd), 18, 0xFFB8C9DC));
        this.smoke = button(host.getString(R.string.ui_small_arm64_test_49a39), 0xFF162535, smoke);
        advanced.addView(this.smoke);
        this.unity = button(host.getString(R.string.ui_unity_filesystem_test_62867), 0xFF162535, unity);
        advanced.addView(this.unity);
        this.graphics = button(host.getString(R.string.ui_bounded_rendering_test_246a3), 0xFF162535, graphics);
        advanced.addView(this.graphics);
        frame = new ImageView(host);
        frame.setAdjustViewBounds(true);
        frame.setContentDescription(host.getString(
                R.string.ui_last_rendering_test_image_40c87));
        advanced.addView(frame);
        output = label("", 12, 0xFFBAC9DA);
        // Selectable, so diagnostic text can be copied from the screen.
        output.setTextIsSelectable(true);
        advanced.addView(output);
    }

    /**
     * Adds a padded, borderless rounded panel to the parent with a 20 dp top margin and returns it
     * for the caller to fill.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(20), dp(22), dp(20), dp(22));
        view.setBackground(panel(0xFF191E27, 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(20);
        parent.addView(view, params);
        return view;
    }

    /**
     * lastReport must not be null, since it is split and prefix-tested. The state line prefers
     * preparing, then ready, then first setup.
     */
    void status(boolean preparing, boolean ready, String lastReport) {
        state.setText(preparing ? activity.getString(R.string.ui_preparing_29ecb)
                : ready ? activity.getString(R.string.ui_game_files_available_ebeba)
                : activity.getString(R.string.ui_first_setup_91d38));
        progress.setVisibility(preparing ? View.VISIBLE : View.GONE);
        // While preparing, only the first line of the report shows; for "Copying\nstep 2" the
        // detail reads "Copying".
        String text = preparing ? lastReport.split("\n", 2)[0] : activity.getString(ready
                ? R.string.ui_ready_when_you_are_enable_in_game_controls_0126d
                : R.string.ui_select_your_existing_miveno_apk_or_zip_ab713);
        // These failure prefixes replace the default message even when files are ready, but are
        // ignored while preparing.
        if (!preparing && lastReport.startsWith("Could not import game data"))
            text = activity.getString(R.string.ui_bundled_game_failed);
        else if (!preparing && lastReport.startsWith("Unable to load ARM64 native runtime"))
            text = activity.getString(R.string.ui_could_not_prepare_files_open_help_for_deta_5339a);
        // Text over 180 characters is cut to its first 180.
        detail.setText(text.length() > 180 ? text.substring(0, 180) : text);
    }
}
