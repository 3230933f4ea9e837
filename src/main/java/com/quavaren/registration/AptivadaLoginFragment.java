/*
 * Drives a registration screen held in a ViewFlipper whose child 1 is the email login page and
 * child 2 the sign-up page, starting on the child index passed in the arguments. onCreateView
 * binds the form fields and, when the shared AptivadaClient carries feature colours, themes
 * buttons, labels, divider images and the gender toggle. onClick dispatches each button: welcome
 * buttons log an event and then either flip pages or store a remind time and close. Login and
 * sign-up validate input, cancel any pending user call on the client, show its loading dialog and
 * enqueue a new Retrofit call. aptivadaClient must be assigned before any click arrives, since
 * onClick dereferences it.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.DatePickerFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.talvetix.view.TextDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;

public class AptivadaLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Matches the exact text the date picker writes onto the birthday button, for example "DOB:
     * 1990-07-04", with groups 1 to 3 holding year, month and day; the button text doubles as the
     * stored birthday.
     */
    public static final Pattern BIRTHDAY_PATTERN;
    /**
     * Every id here gets this fragment as click listener and, when colours exist, the themed text
     * colour and background.
     */
    public static final int[] BUTTONS;
    public static final int[] TEXT_VIEWS;
    /**
     * Tinted with the foreground colour using MULTIPLY, so the drawable's own shading is kept.
     */
    public static final int[] IMAGE_VIEWS;

    static {
        BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");
        BUTTONS = new int[]{
                R.id.auth0WelcomeLogInEmailButton,
                R.id.auth0WelcomeRemindButton,
                R.id.auth0WelcomeSkipButton,
                R.id.tritonLoginLoginButton,
                R.id.tritonLoginSignUpButton,
                R.id.tritonSignupEmailSetBirthdayButton,
                R.id.tritonSignupEmailSubmitButton,
        };

        TEXT_VIEWS = new int[]{
                R.id.auth0WelcomeOr,
                R.id.tritonLoginTitle,
                R.id.tritonLoginOr,
                R.id.tritonSignupEmailTitle,
        };

        IMAGE_VIEWS = new int[]{
                R.id.auth0WelcomeLine1,
                R.id.auth0WelcomeLine2,
                R.id.tritonLoginLine1,
                R.id.tritonLoginLine2,
        };
    }

    public EventTrackerInterface eventTracker;
    /**
     * Root of the inflated layout; its displayed child is the current page.
     */
    public ViewFlipper view;

    public EditText emailEmail;
    public EditText emailPassword;
    public EditText emailConfirmPassword;
    public EditText emailFirstName;
    public EditText emailLastName;
    public EditText emailZipCode;
    public Button emailFemaleButton;
    public Button emailMaleButton;
    public Button emailSetBirthdayButton;

    public EditText loginEmail;
    public EditText loginPassword;

    /**
     * Child index of the flipper shown first; read once in onAttach, before onCreateView uses it.
     */
    public int initialFlip;

    /**
     * Set by whoever creates the fragment, as AptivadaLoyaltyFragment does before adding it; when
     * null, onCreateView keeps the layout's own colours and hides the reason text.
     */
    public AptivadaClient aptivadaClient;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EventTrackerInterface, otherwise this cast throws
        // ClassCastException at attach time.
        eventTracker = (EventTrackerInterface)context;
        final Bundle args = getArguments();
        // Missing arguments or a missing key both fall back to child 0.
        initialFlip = args != null ? args.getInt("com.quavaren.registration.START_WITH", 0) : 0;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewFlipper)inflater.inflate(R.layout.fragment_aptivada_login, container, false);
        view.setDisplayedChild(initialFlip);

        final TextView title = view.findViewById(R.id.auth0WelcomeTitle);
        final TextView reason = view.findViewById(R.id.auth0ReasonText);

        loginEmail = view.findViewById(R.id.tritonLoginEmail);
        loginPassword = view.findViewById(R.id.tritonLoginPassword);
        final TextView loginForgotPassword = view.findViewById(R.id.tritonLoginForgotPassword);
        // Wired separately because the forgot-password link is a TextView, not part of BUTTONS.
        loginForgotPassword.setOnClickListener(this);

        emailEmail = view.findViewById(R.id.tritonSignupEmailEmail);
        emailPassword = view.findViewById(R.id.tritonSignupEmailPassword);
        emailConfirmPassword = view.findViewById(R.id.tritonSignupEmailConfirmPassword);
        emailZipCode = view.findViewById(R.id.tritonSignupEmailZipCode);
        emailFemaleButton = view.findViewById(R.id.tritonSignupEmailFemale);
        // Female starts selected so that exactly one gender button is selected from the first
        // frame on.
        emailFemaleButton.setSelected(true);
        emailMaleButton = view.findViewById(R.id.tritonSignupEmailMale);
        // Keeps the two gender buttons mutually exclusive: the clicked one is selected and the
        // other cleared, so sign-up can read the choice from emailFemaleButton.isSelected() alone.
        View.OnClickListener genderClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == emailFemaleButton) {
                    emailMaleButton.setSelected(false);
                } else {
                    emailFemaleButton.setSelected(false);
                }
            }
        };
        emailFemaleButton.setOnClickListener(genderClick);
        emailMaleButton.setOnClickListener(genderClick);
        emailSetBirthdayButton = view.findViewById(R.id.tritonSignupEmailSetBirthdayButton);

        emailFirstName = view.findViewById(R.id.aptivadaSignupFirstName);
        emailLastName = view.findViewById(R.id.aptivadaSignupLastName);

        FeatureColors colors = null;
        String reasonText = null;

        if (aptivadaClient != null) {
            final Registration feature = aptivadaClient.feature;
            colors = feature._colors;
            reasonText = feature._reasonText;
        }
        if (reasonText == null) {
            reason.setVisibility(View.GONE);
        } else {
            reason.setText(reasonText);
        }

        // Without colours only the listeners are attached; the layout's default styling stays.
        if (colors == null) {
            for (int id : BUTTONS) {
                view.findViewById(id).setOnClickListener(this);
            }
        } else {
            view.setBackgroundColor(colors._background);
            for (int id : BUTTONS) {
                final Button button = view.findViewById(id);
                button.setTextColor(colors._buttonText);
                // getButtonBackgroundDrawable is called once per button, so each button receives
                // its own drawable from that call.
                button.setBackground(colors.getButtonBackgroundDrawable());
                button.setOnClickListener(this);
            }
            final int fg = colors._foreground;
            for (int id : TEXT_VIEWS) {
                final TextView textView = view.findViewById(id);
                textView.setTextColor(fg);
            }
            for (int id : IMAGE_VIEWS) {
                final ImageView imageView = view.findViewById(id);
                imageView.setColorFilter(fg, PorterDuff.Mode.MULTIPLY);
            }
        }

        final TextView[] texts = {
                title, reason, loginEmail, loginPassword, loginForgotPassword, emailEmail, emailPassword,
                emailConfirmPassword, emailZipCode, emailFirstName, emailLastName
        };
        if (colors != null) {
            final int textColor = colors._foreground;
            // Hints use a colour derived from the foreground so they stay distinguishable from
            // typed text.
            final int hintColor = FeatureColors.createHintColor(textColor);
            for (TextView textView : texts) {
                textView.setTextColor(textColor);
                textView.setHintTextColor(hintColor);
            }
        }

        final Button[] genderButtons = {emailFemaleButton, emailMaleButton};
        if (colors != null) {
            int buttonBackground = colors._buttonNormal;
            // State order matters: ColorStateList takes the first matching entry, so selected and
            // pressed buttons show the button-text colour and any other state falls to the empty
            // set, which uses the normal button colour.
            final ColorStateList stateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_selected},
                            new int[]{android.R.attr.state_pressed},
                            new int[]{},
                    },
                    new int[]{
                            colors._buttonText.getDefaultColor(),
                            colors._buttonText.getDefaultColor(),
                            buttonBackground,
                    });
            for (Button button : genderButtons) {
                button.setTextColor(stateList);
                // Tints the layout's existing background with the normal button colour rather than
                // replacing it.
                button.getBackground().setColorFilter(buttonBackground, PorterDuff.Mode.MULTIPLY);
            }
        }

        return view;
    }

    /**
     * Only hides the soft keyboard for the window of the given field; when the fragment has no
     * activity nothing happens.
     */
    public final void setImeVisibility(EditText editText) {
        final InputMethodManager imm = getActivity() != null ? (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) : null;
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.auth0WelcomeLogInEmailButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            view.setDisplayedChild(1);
        } else if (id == R.id.auth0WelcomeRemindButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            // ask again in 30 days
            final Calendar remindAt = Calendar.getInstance();
            // Pins the reminder to a fixed time of day by setting the half-day hour field to 12
            // and clearing the smaller fields, then adds the days, so repeated taps on one day
            // store the same instant.
            remindAt.set(Calendar.HOUR, 12);
            remindAt.set(Calendar.MINUTE, 0);
            remindAt.set(Calendar.SECOND, 0);
            remindAt.set(Calendar.MILLISECOND, 0);
            remindAt.add(Calendar.DATE, 30);
            // Key "re" holds the remind instant in epoch milliseconds; AptivadaLoyaltyFragment
            // removes it again on log out.
            aptivadaClient.sharedPreferences.edit().putLong("re", remindAt.getTimeInMillis()).apply();
            aptivadaClient.closeLogin();
        } else if (id == R.id.auth0WelcomeSkipButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            // ask again in 60 days
            final Calendar remindAt = Calendar.getInstance();
            remindAt.set(Calendar.HOUR, 12);
            remindAt.set(Calendar.MINUTE, 0);
            remindAt.set(Calendar.SECOND, 0);
            remindAt.set(Calendar.MILLISECOND, 0);
            remindAt.add(Calendar.DATE, 60);
            aptivadaClient.sharedPreferences.edit().putLong("re", remindAt.getTimeInMillis()).apply();
            aptivadaClient.closeLogin();
        } else if (id == R.id.tritonLoginLoginButton) {
            setImeVisibility(loginEmail);

            final String email = loginEmail.getText().toString();
            final String password = loginPassword.getText().toString();
            int error = 0;
            // Checks stop at the first failure, so an invalid email is reported even when the
            // password is also empty.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                error = R.string.triton_login_invalid_email;
            } else if (TextUtils.isEmpty(password)) {
                error = R.string.triton_login_no_password;
            }
            if (error != 0) {
                // The first argument 0 is passed for the title, together with the chosen message
                // string resource.
                AlertDialogFragment.newInstance(
                        0, error, false).show(getChildFragmentManager(), "alert");
            } else {
                final Call<AptivadaService.UserResponse> userCall = aptivadaClient.userCall;
                if (userCall != null) {
                    // Cancelling the previous call keeps a single user request in flight, so an
                    // older response cannot arrive after the newer one.
                    userCall.cancel();
                }
                final ProgressDialogFragment loading = aptivadaClient.loading;
                // isAdded guards against showing the same dialog instance twice when a request is
                // retried while it is still visible.
                if (!loading.isAdded()) {
                    loading.show(aptivadaClient.activity.getSupportFragmentManager(), "aptivada loading");
                }
                final AptivadaService.UserCredentials credentials =
                        new AptivadaService.UserCredentials(aptivadaClient.accountId, email, password);
                aptivadaClient.userCall = aptivadaClient.service.signIn(aptivadaClient.apiKey, credentials);
                // enqueue runs the request asynchronously; the callback receives the client rather
                // than this fragment.
                aptivadaClient.userCall.enqueue(new AptivadaClient.LoginCallback(aptivadaClient));
            }
        } else if (id == R.id.tritonLoginForgotPassword) {
            setImeVisibility(loginEmail);
            final TextDialogFragment dialog = new TextDialogFragment();
            final Bundle args = new Bundle(4);
            args.putInt("title", R.string.aptivada_reset_password_title);
            args.putInt("message", R.string.aptivada_reset_password_message);
            args.putInt("pos", R.string.triton_send_password_button);
            args.putInt("neg", android.R.string.cancel);
            dialog.setArguments(args);
            // The dialog's email field is configured from loginEmail, and the listener gets the
            // same field for the reset request.
            dialog._configurator = new EmailFieldConfigurator(loginEmail);
            dialog._listener = new AptivadaClient.ResetPasswordListener(aptivadaClient, loginEmail);
            dialog.show(aptivadaClient.activity.getSupportFragmentManager(), "dialog");
        } else if (id == R.id.tritonLoginSignUpButton) {
            setImeVisibility(loginEmail);
            view.setDisplayedChild(2);
        } else if (id == R.id.tritonSignupEmailSetBirthdayButton) {
            // Defaults to today; replaced below only when the button already holds a birthday in
            // the DOB format.
            final Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            final Matcher matcher = BIRTHDAY_PATTERN.matcher(emailSetBirthdayButton.getText().toString());
            if (matcher.matches()) {
                try {
                    year = Integer.parseInt(matcher.group(1));
                    // Calendar months are zero-based, so "DOB: 1990-07-04" opens the picker at
                    // year 1990, month 6, day 4.
                    month = Integer.parseInt(matcher.group(2)) - 1;
                    day = Integer.parseInt(matcher.group(3));
                } catch (NumberFormatException e) {
                    Log.w("AptivadaLoginFragment", "NumberFormatException parsing DOB: " + emailSetBirthdayButton.getText().toString(), e);
                }
            }

            final DatePickerFragment dateSelect = DatePickerFragment.newInstance(year, month, day);
            dateSelect._listener = new DatePickerFragment.DatePickerFragmentListener() {
                @Override
                public void onDateSet(int year, int month, int day) {
                    // Converts the picker's zero-based month back, so year 1990, month 6, day 4
                    // becomes "DOB: 1990-07-04"; Locale.US keeps the digits ASCII so
                    // BIRTHDAY_PATTERN matches them later.
                    final String date = String.format(Locale.US, "DOB: %04d-%02d-%02d", year, month + 1, day);
                    emailSetBirthdayButton.setText(date);
                }
            };

            // Shown through the child fragment manager, so it is tied to this fragment's
            // lifecycle.
            dateSelect.show(getChildFragmentManager(), "dialog");
        } else if (id == R.id.tritonSignupEmailSubmitButton) {
            setImeVisibility(loginEmail);

            final String email = emailEmail.getText().toString();
            final String password = emailPassword.getText().toString();
            final String confirmPassword = emailConfirmPassword.getText().toString();
            final String zipCode = emailZipCode.getText().toString();
            final String dob = emailSetBirthdayButton.getText().toString();
            final String firstName = emailFirstName.getText().toString();
            final String lastName = emailLastName.getText().toString();
            // The birthday is optional: if the button still shows text not in the DOB format, no
            // error is raised and safeDob stays null.
            final Matcher dobMatcher = BIRTHDAY_PATTERN.matcher(dob);

            int error = 0;
            String safeDob = null;
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                error = R.string.triton_login_invalid_email;
            } else if (TextUtils.isEmpty(password)) {
                error = R.string.triton_login_no_password;
            } else if (!password.equals(confirmPassword)){
                error = R.string.triton_signup_passwords_not_equal;
            } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
                error = R.string.aptivada_login_no_name;
            } else if (dobMatcher.matches()) {
                // Reached only when every earlier check passes; "DOB: 1990-07-04" becomes
                // "1990-07-04".
                safeDob = dobMatcher.group(1) + "-" + dobMatcher.group(2) + "-" + dobMatcher.group(3);
            }

            if (error != 0) {
                AlertDialogFragment.newInstance(
                        0, error, false).show(getChildFragmentManager(), "alert");
            } else {
                final boolean female = emailFemaleButton.isSelected();
                final Call<AptivadaService.UserResponse> userCall = aptivadaClient.userCall;
                if (userCall != null) {
                    userCall.cancel();
                }
                final ProgressDialogFragment loading = aptivadaClient.loading;
                if (!loading.isAdded()) {
                    loading.show(aptivadaClient.activity.getSupportFragmentManager(), "aptivada loading");
                }
                final String regAttributeKey = aptivadaClient.regAttributeKey;
                final String regAttributeValue = aptivadaClient.regAttributeValue;
                final Map<String, String> attributes;
                // Attributes are sent only when both key and value are non-empty; otherwise the
                // request carries null instead of a map.
                if (regAttributeKey != null && !regAttributeKey.isEmpty()
                        && regAttributeValue != null && !regAttributeValue.isEmpty()) {
                    attributes = Collections.singletonMap(regAttributeKey, regAttributeValue);
                } else {
                    attributes = null;
                }
                final AptivadaService.NewUser user = new AptivadaService.NewUser(
                        firstName, lastName, email, password, zipCode, safeDob, female, attributes);
                final AptivadaService.NewUserRequest request =
                        new AptivadaService.NewUserRequest(aptivadaClient.accountId, user);
                aptivadaClient.userCall = aptivadaClient.service.signUp(aptivadaClient.apiKey, request);
                // Same single-request rule as login: the new call replaces userCall on the client
                // before it is enqueued.
                aptivadaClient.userCall.enqueue(new AptivadaClient.SignUpCallback(aptivadaClient));
            }
        }
    }
}
