/*
 * Shows a ViewFlipper of welcome, login, email-signup and facebook-signup screens, and turns each
 * button tap into a call on a shared TritonClient. newInstance stores the starting child index,
 * onAttach reads it back, and onCreateView flips to it, binds the fields, and applies colours from
 * the client's Registration feature if a client is present. onClick is the single dispatcher: it
 * validates input in a fixed order, shows the first failure in an alert, and otherwise hands the
 * values to the client. The birthday is held only as the text of a set-birthday button, in the
 * "DOB: yyyy-MM-dd" form that BIRTHDAY_PATTERN reads back.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.radio.station.WAVA.FM.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 Fragment to display a set of login and signup screens for Triton
 */
public class TritonLoginFragment extends Fragment implements View.OnClickListener {

    public ViewFlipper _view;
    public EventTrackerInterface _eventTracker;
    /**
     * Read by onCreateView and onClick but never created here. onCreateView checks it for null;
     * onClick does not, so a tap before it is set would throw.
     */
    public TritonClient _tritonClient;
    /**
     * ViewFlipper child index to show first, taken from the arguments. The cancel button also uses
     * it: 0 means go back to the welcome screen, and any other value means close the login.
     */
    public int _initialFlip;
    public EditText _loginEmail;
    public EditText _loginPassword;
    public EditText _emailEmail;
    public EditText _emailPassword;
    public EditText _emailConfirmPassword;
    public EditText _emailZipcode;
    public Button _emailSetBirthdayButton;
    public Button _emailMaleButton;
    public Button _emailFemaleButton;
    public CheckBox _emailReceiveNewsBox;
    public EditText _facebookZipcode;
    public Button _facebookSetBirthdayButton;
    public Button _facebookMaleButton;
    public Button _facebookFemaleButton;
    public CheckBox _facebookReceiveNewsBox;
    /**
     * Passed unchanged, together with _facebookEmail, to callCreateUpdateMember when the facebook
     * signup is submitted.
     */
    public String _facebookId;
    public String _facebookEmail;

    /**
     * Matches the text the date picker writes onto a birthday button, such as "DOB: 1990-05-07".
     * Groups 1 to 3 are the year, month and day digits.
     */
    public static final Pattern BIRTHDAY_PATTERN =
            Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");
    /**
     * Every id here is cast to Button when colours are applied. The email and facebook gender
     * buttons are not listed; their colours come from a ColorStateList further down.
     */
    public static final int BUTTONS[] = {
            R.id.tritonWelcomeLogInEmailButton,
            R.id.tritonWelcomeLogInFacebookButton,
            R.id.tritonWelcomeRemindButton,
            R.id.tritonWelcomeSkipButton,
            R.id.tritonLoginLoginButton,
            R.id.tritonLoginSignUpButton,
            R.id.tritonSignupEmailSetBirthdayButton,
            R.id.tritonSignupEmailSubmitButton,
            R.id.tritonSignupFacebookSetBirthdayButton,
            R.id.tritonSignupFacebookSubmitButton,
            R.id.tritonSignupFacebookCancelButton
    };

    /**
     * Views given the foreground colour. The editable fields and checkboxes are coloured
     * separately along with their hint colour.
     */
    public static final int TEXT_VIEWS[] = {
            R.id.tritonWelcomeOr,

            R.id.tritonLoginTitle,
            R.id.tritonLoginOr,

            R.id.tritonSignupEmailTitle,
            R.id.tritonSignupEmailIAm,

            R.id.tritonSignupFacebookTitle,
            R.id.tritonSignupFacebookInstructions,
            R.id.tritonSignupFacebookIAm
    };

    /**
     * Separator images tinted by multiplying with the foreground colour.
     */
    public static final int IMAGE_VIEWS[] = {
            R.id.tritonWelcomeLine1,
            R.id.tritonWelcomeLine2,
            R.id.tritonLoginLine1,
            R.id.tritonLoginLine2,
            R.id.tritonSignupEmailLine,
            R.id.tritonSignupFacebookLine
    };

    /**
     * view is the ViewFlipper child index to open on, for example 2 for the email signup screen.
     * It is stored under the same key that onAttach reads.
     */
    public static TritonLoginFragment newInstance(int view) {
        TritonLoginFragment fragment = new TritonLoginFragment();

        Bundle args = new Bundle(1);
        args.putInt("com.quavaren.registration.START_WITH", view);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement EventTrackerInterface, or this cast throws
        // ClassCastException.
        _eventTracker = (EventTrackerInterface) context;
        // Assumes the arguments bundle exists, which newInstance guarantees. A missing key falls
        // back to 0, the welcome screen.
        _initialFlip = getArguments().getInt("com.quavaren.registration.START_WITH", 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = (ViewFlipper) inflater.inflate(R.layout.fragment_triton_login, container, false);

        // Returning true consumes touches that reach the flipper itself, so taps on its empty
        // areas do not fall through to views behind it. On ACTION_UP it still reports a click.
        _view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        _view.setDisplayedChild(_initialFlip);

        String siteName = null;
        FeatureColors colors = null;
        String welcomeReasonText = null;

        // With no client, siteName, colors and welcomeReasonText stay null, and the default layout
        // text and colours are kept below.
        if (_tritonClient != null) {
            siteName = _tritonClient._siteName;
            Registration feature = _tritonClient.feature;
            colors = feature._colors;
            welcomeReasonText = feature._reasonText;
        }

        TextView welcomeTitle = _view.findViewById(R.id.tritonWelcomeTitle);
        TextView welcomeReason = _view.findViewById(R.id.tritonWelcomeReasonText);
        // The welcome title is formatted only when a site name exists; otherwise the layout's own
        // title stays.
        if (!TextUtils.isEmpty(siteName)) {
            welcomeTitle.setText(getString(R.string.triton_welcome_format, siteName));
        }
        _loginEmail = _view.findViewById(R.id.tritonLoginEmail);
        _loginPassword = _view.findViewById(R.id.tritonLoginPassword);
        TextView forgotPassword = _view.findViewById(R.id.tritonLoginForgotPassword);
        forgotPassword.setOnClickListener(this);

        _emailEmail = _view.findViewById(R.id.tritonSignupEmailEmail);
        _emailPassword = _view.findViewById(R.id.tritonSignupEmailPassword);
        _emailConfirmPassword = _view.findViewById(R.id.tritonSignupEmailConfirmPassword);
        _emailZipcode = _view.findViewById(R.id.tritonSignupEmailZipCode);
        _emailFemaleButton = _view.findViewById(R.id.tritonSignupEmailFemale);
        // Female starts selected, so a user who never taps a gender button submits "F".
        _emailFemaleButton.setSelected(true);
        _emailMaleButton = _view.findViewById(R.id.tritonSignupEmailMale);
        // Keeps exactly one of the two email gender buttons selected. The tapped one is selected
        // and its partner cleared.
        View.OnClickListener genderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _emailFemaleButton) {
                    _emailMaleButton.setSelected(false);
                } else {
                    _emailFemaleButton.setSelected(false);
                }
            }
        };
        _emailFemaleButton.setOnClickListener(genderListener);
        _emailMaleButton.setOnClickListener(genderListener);
        _emailReceiveNewsBox = _view.findViewById(R.id.tritonSignupEmailReceiveNews);
        // Swaps null for "" so the receive-news format string never shows the word "null". The
        // welcome title check above has already run with the original value.
        if (siteName == null) {
            siteName = "";
        }
        _emailReceiveNewsBox.setText(getString(R.string.triton_signup_receive_news_format, siteName));
        _emailSetBirthdayButton = _view.findViewById(R.id.tritonSignupEmailSetBirthdayButton);
        _facebookZipcode = _view.findViewById(R.id.tritonSignupFacebookZipCode);
        _facebookFemaleButton = _view.findViewById(R.id.tritonSignupFacebookFemale);
        _facebookFemaleButton.setSelected(true);
        _facebookMaleButton = _view.findViewById(R.id.tritonSignupFacebookMale);
        View.OnClickListener fbListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _facebookFemaleButton) {
                    _facebookMaleButton.setSelected(false);
                } else {
                    _facebookFemaleButton.setSelected(false);
                }
            }
        };
        _facebookFemaleButton.setOnClickListener(fbListener);
        _facebookMaleButton.setOnClickListener(fbListener);
        _facebookReceiveNewsBox = _view.findViewById(R.id.tritonSignupFacebookReceiveNews);
        _facebookReceiveNewsBox.setText(getString(R.string.triton_signup_receive_news_format, siteName));
        _facebookSetBirthdayButton = _view.findViewById(R.id.tritonSignupFacebookSetBirthdayButton);

        // See if we have any reason text
        if (welcomeReasonText == null) {
            welcomeReason.setVisibility(View.GONE);
        } else {
            welcomeReason.setText(welcomeReasonText);
        }

        // Set specified colors
        if (colors == null) {
            // Click listeners must be attached in both branches; the coloured branch does it
            // inside its own loop.
            for (int button : BUTTONS) {
                _view.findViewById(button).setOnClickListener(this);
            }
        } else {
            _view.setBackgroundColor(colors._background);

            for (int button : BUTTONS) {
                Button b = _view.findViewById(button);

                b.setTextColor(colors._buttonText);
                b.setBackground(colors.getButtonBackgroundDrawable());
                b.setOnClickListener(this);
            }

            int foreground = colors._foreground;
            for (int textView : TEXT_VIEWS) {
                ((TextView) _view.findViewById(textView)).setTextColor(foreground);
            }

            for (int imageView : IMAGE_VIEWS) {
                ((ImageView) _view.findViewById(imageView)).setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            }
        }

        // Apply text and hint colors to the text fields
        TextView textViews[] = new TextView[] {
                welcomeTitle,
                welcomeReason,
                _loginEmail,
                _loginPassword,
                forgotPassword,
                _emailEmail,
                _emailPassword,
                _emailConfirmPassword,
                _emailZipcode,
                _emailReceiveNewsBox,
                _facebookZipcode,
                _facebookReceiveNewsBox
        };
        // Hint colour is derived from the foreground, so placeholder text keeps the same tint as
        // the entered text.
        if (colors != null) {
            int foreground = colors._foreground;
            int hintColor = FeatureColors.createHintColor(foreground);

            for (TextView textView : textViews) {
                textView.setTextColor(foreground);
                textView.setHintTextColor(hintColor);
            }
        }

        // Set button color states
        Button buttons[] = new Button[] {
                _emailFemaleButton,
                _emailMaleButton,
                _facebookFemaleButton,
                _facebookMaleButton
        };

        if (colors != null) {
            // A ColorStateList takes the first state set that matches. Selected or pressed gets
            // the button text colour; the empty set matches everything, so it must come last as
            // the default, _buttonNormal.
            int states[][] = { new int[]{ android.R.attr.state_selected}, new int[]{ android.R.attr.state_pressed }, new int[] {} };
            int textColors[] = {
                    colors._buttonText.getDefaultColor(),
                    colors._buttonText.getDefaultColor(),
                    colors._buttonNormal};
            ColorStateList states2 = new ColorStateList(states, textColors);

            for (Button button : buttons) {
                button.setTextColor(states2);
                // Multiplies the layout's own background drawable by _buttonNormal instead of
                // replacing it.
                button.getBackground().setColorFilter(colors._buttonNormal, PorterDuff.Mode.MULTIPLY);
            }
        }

        return _view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        String email;
        String password;
        String zipcode;
        String birthday;
        // 0 means valid. Each check below runs only while no earlier check has failed, so only the
        // first problem is reported.
        int errorMsg = 0;
        Matcher birthdayMatcher;

        if (id == R.id.tritonWelcomeLogInEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            // Child 1 is the login screen, the same index the signup button later advances from to
            // child 2.
            _view.setDisplayedChild(1);
        } else if (id == R.id.tritonWelcomeLogInFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _tritonClient.facebookStartLogin();
        } else if (id == R.id.tritonWelcomeRemindButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            // Remind passes 30 to remindLater and skip passes 60.
            _tritonClient.remindLater(30);
        } else if (id == R.id.tritonWelcomeSkipButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            _tritonClient.remindLater(60);
        } else if (id == R.id.tritonLoginLoginButton) {
            // Hides the soft keyboard before the values are read and any dialog appears.
            setImeVisibility(_loginEmail);
            email = _loginEmail.getText().toString();
            password = _loginPassword.getText().toString();

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                errorMsg = R.string.triton_login_invalid_email;
            } else if (TextUtils.isEmpty(password)) {
                errorMsg = R.string.triton_login_no_password;
            }

            if (errorMsg != 0) {
                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, errorMsg, false);
                dialogFragment.show(getChildFragmentManager(), "alert");
            } else {
                TritonClient client = _tritonClient;
                ProgressDialogFragment loading = client._loading;
                // Shows the shared loading dialog only if it is not already added, so the same
                // dialog fragment is never shown twice.
                if (!loading.isAdded()) {
                    loading.show(client.activity.getSupportFragmentManager(), "triton loading");
                }

                // Verify the credentials with Triton
                String siteId = client._siteId;
                // Computed from the client secret and email + password + siteId joined with no
                // separator, in that order.
                String token = TritonClient.getToken(client._secret, email + password + siteId);
                // Email and password are URI-encoded; siteId, partnerName and the token are
                // appended as they are.
                String url = "VerifyMemberCredentials/?username=" + Uri.encode(email) + "&pw=" + Uri.encode(password)
                        + "&siteID=" + siteId + "&partnerName=" + client._partnerName + "&token=" + token;
                TritonClient.TritonXmlHandler handler = new TritonClient.TritonXmlHandler(TritonClient.VERIFY_CREDENTIALS_TAGS);
                // The handler parses the reply using VERIFY_CREDENTIALS_TAGS, and LoginHandler
                // receives the same parser plus the credentials.
                client.call(url, handler, new TritonClient.LoginHandler(client, handler, email, password));
            }
        } else if (id == R.id.tritonLoginForgotPassword) {
            setImeVisibility(_loginEmail);
            TritonClient client = _tritonClient;

            // Receives the login email field rather than its text, so the dialog gets the field
            // itself.
            new TritonClient.RecoverPasswordDialog(client, _loginEmail).show(client.activity.getSupportFragmentManager(), "dialog");
        } else if (id == R.id.tritonLoginSignUpButton) {
            setImeVisibility(_loginEmail);
            _view.setDisplayedChild(2);
        } else if (id == R.id.tritonSignupEmailSetBirthdayButton) {
            doSetBirthday(_emailSetBirthdayButton);
        } else if (id == R.id.tritonSignupEmailSubmitButton) {
            setImeVisibility(_loginEmail);
            email = _emailEmail.getText().toString();
            password = _emailPassword.getText().toString();
            String passwordConfirm = _emailConfirmPassword.getText().toString();
            zipcode = _emailZipcode.getText().toString();
            // The birthday comes from the button caption. It only passes validation once the date
            // picker has written the "DOB: " form.
            birthday = _emailSetBirthdayButton.getText().toString();
            birthdayMatcher = BIRTHDAY_PATTERN.matcher(birthday);

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                errorMsg = R.string.triton_login_invalid_email;
            } else if (TextUtils.isEmpty(password)) {
                errorMsg = R.string.triton_login_no_password;
            } else if (!password.equals(passwordConfirm)) {
                errorMsg = R.string.triton_signup_passwords_not_equal;
            } else if (!Pattern.matches("^\\d{5}$", zipcode)) {
                errorMsg = R.string.triton_signup_invalid_zipcode;
            } else if (!birthdayMatcher.matches()) {
                errorMsg = R.string.triton_signup_no_birthday;
            } else {
                // Drops the "DOB: " prefix, so "DOB: 1990-05-07" is sent as "1990-05-07".
                birthday = birthdayMatcher.group(1) + "-" + birthdayMatcher.group(2) + "-" + birthdayMatcher.group(3);
            }

            if (errorMsg != 0) {
                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, errorMsg, false);
                dialogFragment.show(getChildFragmentManager(), "alert");
            } else {
                String gender = _emailFemaleButton.isSelected() ? "F" : "M";
                boolean emailMe = _emailReceiveNewsBox.isChecked();
                // null in the first position is the only difference from the facebook submit,
                // which passes _facebookId there. The news opt-in is sent as the string "true" or
                // "false".
                _tritonClient.callCreateUpdateMember(null, email, password, gender, zipcode, emailMe ? "true" : "false", birthday);
            }
        } else if (id == R.id.tritonSignupFacebookSetBirthdayButton) {
            doSetBirthday(_facebookSetBirthdayButton);
        } else if (id == R.id.tritonSignupFacebookSubmitButton) {
            setImeVisibility(_loginEmail);
            zipcode = _facebookZipcode.getText().toString();
            birthday = _facebookSetBirthdayButton.getText().toString();
            birthdayMatcher = BIRTHDAY_PATTERN.matcher(birthday);

            // Only zipcode and birthday are checked here; email and password are not entered on
            // this screen.
            if (!Pattern.matches("^\\d{5}$", zipcode)) {
                errorMsg = R.string.triton_signup_invalid_zipcode;
            } else if (!birthdayMatcher.matches()) {
                errorMsg = R.string.triton_signup_no_birthday;
            } else {
                birthday = birthdayMatcher.group(1) + "-" + birthdayMatcher.group(2) + "-" + birthdayMatcher.group(3);
            }

            if (errorMsg != 0) {
                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, errorMsg, false);
                dialogFragment.show(getChildFragmentManager(), "alert");
            } else {
                String gender = _facebookFemaleButton.isSelected() ? "F" : "M";
                // The user types no password on this screen, so the client generates one for the
                // account.
                String randomPassword = _tritonClient.generateRandomPassword();
                boolean emailMe = _facebookReceiveNewsBox.isChecked();
                _tritonClient.callCreateUpdateMember(_facebookId, _facebookEmail, randomPassword, gender, zipcode, emailMe ? "true" : "false", birthday);
            }
        } else if (id == R.id.tritonSignupFacebookCancelButton) {
            setImeVisibility(_loginEmail);
            // The cancel button returns to the welcome screen only when the fragment opened on it.
            // Otherwise it asks the client to close the login.
            if (_initialFlip == 0) {
                _view.setDisplayedChild(0);
            } else {
                _tritonClient.closeLogin();
            }
        }
    }

    /**
     * Opens the date picker at the date already on the button, or at today. The picked date is
     * written back onto that same button.
     */
    public final void doSetBirthday(final Button button) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final String oldBirthday = button.getText().toString();
        Matcher birthdayMatcher = BIRTHDAY_PATTERN.matcher(oldBirthday);

        if (birthdayMatcher.matches()) {
            // Months are 0-based for the picker: "DOB: 1990-05-07" opens at year 1990, month 4,
            // day 7. If parsing fails partway, fields already parsed keep their new values and the
            // rest stay at today's.
            try {
                year = Integer.parseInt(birthdayMatcher.group(1));
                month = Integer.parseInt(birthdayMatcher.group(2)) - 1;
                day = Integer.parseInt(birthdayMatcher.group(3));
            } catch (NumberFormatException e) {
                Log.w("TritonLoginFragment", "NumberFormatException parsing DOB: " + e.getMessage(), e);
            }
        }

        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(year, month, day);
        datePickerFragment._listener = new DatePickerFragment.DatePickerFragmentListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                // Adds 1 back to the 0-based month. Locale.US keeps the digits ASCII so
                // BIRTHDAY_PATTERN's \d{4} matches: year 1990, month 4, day 7 becomes "DOB:
                // 1990-05-07".
                String newBirthday = String.format(Locale.US, "DOB: %04d-%02d-%02d", year, month + 1, dayOfMonth);
                button.setText(newBirthday);
            }
        };

        datePickerFragment.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Despite its name, only hides the soft keyboard. Every caller passes _loginEmail, whose
     * window token serves for all screens of the flipper. Assumes the fragment is attached,
     * because getActivity() is dereferenced.
     */
    public final void setImeVisibility(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
