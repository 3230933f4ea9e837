/*
 * Runs a login and registration screen whose pages sit in a ViewFlipper at indexes 0 to 3:
 * welcome, email login, email signup and social signup. onAttach reads the start page from the
 * arguments, and onCreateView binds the widgets, applies optional FeatureColors taken from the
 * GigyaClient and, for page 3, pre-fills the social form. Every button click goes through onClick,
 * which switches pages, starts a social login, stores a reminder time, or checks a form and hands
 * its values to GigyaClient to log in or register. A birthday is kept only as the text of a
 * birthday button in the form "DOB: yyyy-MM-dd", written by doSetBirthday or showSocialSignup and
 * parsed again on submit.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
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

public class GigyaLoginFragment extends Fragment implements View.OnClickListener {
	/**
	 * Matches a birthday button's text and captures year, month and day; for example "DOB:
	 * 1990-07-04" yields groups "1990", "07" and "04", while the unset button text fails to match.
	 */
	public static final Pattern BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");
	/**
	 * Each id here gets this fragment as its click listener in onCreateView, and gets recolored
	 * when colors are present, so any new button that onClick handles must be added here.
	 */
	public static final int[] BUTTONS = {
			R.id.gigyaWelcomeLogInEmailButton, R.id.gigyaWelcomeLogInFacebookButton,
			R.id.gigyaWelcomeLogInTwitterButton, R.id.gigyaWelcomeLogInGoogleButton,
			R.id.gigyaWelcomeRemindButton, R.id.gigyaWelcomeSkipButton,
			R.id.tritonLoginLoginButton, R.id.tritonLoginSignUpButton,
			R.id.gigyaSignupEmailSetBirthdayButton, R.id.gigyaSignupEmailSubmitButton,
			R.id.gigyaSignupSocialSetBirthdayButton, R.id.gigyaSignupSocialSubmitButton,
			R.id.gigyaSignupSocialCancelButton
	};
	/**
	 * Text views that are recolored with the foreground color only when FeatureColors are present.
	 */
	public static final int[] TEXT_VIEWS = {
			R.id.gigyaWelcomeOr, R.id.tritonLoginTitle, R.id.tritonLoginOr,
			R.id.gigyaSignupEmailTitle, R.id.gigyaSignupEmailIAm,
			R.id.gigyaSignupSocialTitle, R.id.gigyaSignupSocialInstructions, R.id.gigyaSignupSocialIAm
	};
	/**
	 * Divider images tinted with the foreground color by a MULTIPLY color filter when colors are
	 * present.
	 */
	public static final int[] IMAGE_VIEWS = {
			R.id.gigyaWelcomeLine1, R.id.gigyaWelcomeLine2, R.id.tritonLoginLine1, R.id.tritonLoginLine2
	};

	public ViewFlipper _view;
	/**
	 * Flipper page shown first, read from the START_WITH argument; the social cancel button also
	 * uses it to decide between going back to the welcome page and closing the login.
	 */
	public int _initialFlip;
	public EventTrackerInterface _eventTracker;
	public GigyaClient _gigyaClient;

	public EditText _loginEmail;
	public EditText _loginPassword;

	public EditText _emailEmail;
	public EditText _emailPassword;
	public EditText _emailConfirmPassword;
	public EditText _emailZipcode;
	public Button _emailMaleButton;
	public Button _emailFemaleButton;
	public EditText _emailFirstName;
	public EditText _emailLastName;
	public Button _emailSetBirthdayButton;

	public EditText _socialEmail;
	public EditText _socialZipcode;
	public Button _socialMaleButton;
	public Button _socialFemaleButton;
	public EditText _socialFirstName;
	public EditText _socialLastName;
	public Button _socialSetBirthdayButton;
	/**
	 * Registration token kept by showSocialSignup and passed on when the social form is submitted.
	 */
	public String _regToken;

	/**
	 * Builds a fragment that opens on page 3 with the social form pre-filled; onCreateView reads
	 * these same keys back and passes them to showSocialSignup.
	 */
	public static GigyaLoginFragment newSocialRegistrationInstance(String regToken, String email,
															String firstName, String lastName,
															String gender, String zip,
															String dob) {
		GigyaLoginFragment fragment = new GigyaLoginFragment();
		// The capacity of 8 matches the eight entries put below.
		Bundle arguments = new Bundle(8);
		arguments.putInt("com.quavaren.registration.START_WITH", 3);
		arguments.putString("com.quavaren.registration.REG_TOKEN", regToken);
		arguments.putString("com.quavaren.registration.EMAIL", email);
		arguments.putString("com.quavaren.registration.FIRST_NAME", firstName);
		arguments.putString("com.quavaren.registration.LAST_NAME", lastName);
		arguments.putString("com.quavaren.registration.GENDER", gender);
		arguments.putString("com.quavaren.registration.ZIP", zip);
		arguments.putString("com.quavaren.registration.DATE_OF_BIRTH", dob);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement EventTrackerInterface, or this cast throws
		// ClassCastException.
		_eventTracker = (EventTrackerInterface) context;
		// getArguments() must return a bundle here; when START_WITH is absent the flipper starts
		// on the welcome page, 0.
		_initialFlip = getArguments().getInt("com.quavaren.registration.START_WITH", 0);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = (ViewFlipper) inflater.inflate(R.layout.fragment_gigya_login, container, false);

		// Consume touches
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

		TextView welcomeTitle = _view.findViewById(R.id.gigyaWelcomeTitle);
		TextView welcomeReasonText = _view.findViewById(R.id.gigyaWelcomeReasonText);
		_loginEmail = _view.findViewById(R.id.tritonLoginEmail);
		_loginPassword = _view.findViewById(R.id.tritonLoginPassword);
		TextView loginForgotPassword = _view.findViewById(R.id.tritonLoginForgotPassword);
		loginForgotPassword.setOnClickListener(this);
		_emailEmail = _view.findViewById(R.id.gigyaSignupEmailEmail);
		_emailPassword = _view.findViewById(R.id.gigyaSignupEmailPassword);
		_emailConfirmPassword = _view.findViewById(R.id.gigyaSignupEmailConfirmPassword);
		_emailZipcode = _view.findViewById(R.id.gigyaSignupEmailZipCode);
		_emailFemaleButton = _view.findViewById(R.id.gigyaSignupEmailFemale);
		// Female starts selected on both forms, so the gender value sent on submit is female until
		// the user picks male.
		_emailFemaleButton.setSelected(true);
		_emailMaleButton = _view.findViewById(R.id.gigyaSignupEmailMale);
		// Makes the two email gender buttons act as a radio pair: the clicked one is selected and
		// the other is cleared.
		View.OnClickListener genderClicker = new View.OnClickListener() {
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
		_emailFemaleButton.setOnClickListener(genderClicker);
		_emailMaleButton.setOnClickListener(genderClicker);
		_emailSetBirthdayButton = _view.findViewById(R.id.gigyaSignupEmailSetBirthdayButton);
		_emailFirstName = _view.findViewById(R.id.gigyaSignupEmailFirstName);
		_emailLastName = _view.findViewById(R.id.gigyaSignupEmailLastName);
		_socialZipcode = _view.findViewById(R.id.gigyaSignupSocialZipCode);
		_socialFemaleButton = _view.findViewById(R.id.gigyaSignupSocialFemale);
		_socialFemaleButton.setSelected(true);
		_socialMaleButton = _view.findViewById(R.id.gigyaSignupSocialMale);
		// The same radio-pair logic for the social form's gender buttons, as a separate listener
		// because it compares against different fields.
		genderClicker = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				if (v == _socialFemaleButton) {
					_socialMaleButton.setSelected(false);
				} else {
					_socialFemaleButton.setSelected(false);
				}
			}
		};
		_socialFemaleButton.setOnClickListener(genderClicker);
		_socialMaleButton.setOnClickListener(genderClicker);
		_socialSetBirthdayButton = _view.findViewById(R.id.gigyaSignupSocialSetBirthdayButton);
		_socialEmail = _view.findViewById(R.id.gigyaSignupSocialEmail);
		_socialFirstName = _view.findViewById(R.id.gigyaSignupSocialFirstName);
		_socialLastName = _view.findViewById(R.id.gigyaSignupSocialLastName);

		FeatureColors colors = null;
		String welcomeReason = null;
		// Colors and the reason text come only from a GigyaClient present at view creation;
		// without one, the reason text is hidden and the default styling stays.
		if (_gigyaClient != null) {
			Registration feature = _gigyaClient.feature;
			colors = feature._colors;
			welcomeReason = feature._reasonText;
		}
		if (welcomeReason == null) {
			welcomeReasonText.setVisibility(View.GONE);
		} else {
			welcomeReasonText.setText(welcomeReason);
		}

		// Both branches register this fragment on every id in BUTTONS; only the colored branch
		// also restyles them.
		if (colors == null) {
			for (int id : BUTTONS) {
				_view.findViewById(id).setOnClickListener(this);
			}
		} else {
			_view.setBackgroundColor(colors._background);
			for (int id : BUTTONS) {
				Button button = _view.findViewById(id);
				button.setTextColor(colors._buttonText);
				button.setBackground(colors.getButtonBackgroundDrawable());
				button.setOnClickListener(this);
			}
			int foreground = colors._foreground;
			for (int id : TEXT_VIEWS) {
				((TextView) _view.findViewById(id)).setTextColor(foreground);
			}
			for (int id : IMAGE_VIEWS) {
				((ImageView) _view.findViewById(id)).setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
			}
		}

		TextView[] text = new TextView[]{ welcomeTitle, welcomeReasonText,
				_loginEmail, _loginPassword,
				loginForgotPassword,
				_emailEmail, _emailPassword, _emailConfirmPassword, _emailZipcode,
				_emailFirstName, _emailLastName, _socialZipcode, _socialEmail, _socialFirstName,
				_socialLastName
		};
		if (colors != null) {
			int fore = colors._foreground;
			// Hint color is derived from the foreground color, so hints stay tied to the text
			// color.
			int hint = FeatureColors.createHintColor(fore);
			for (TextView view : text) {
				view.setTextColor(fore);
				view.setHintTextColor(hint);
			}
		}

		Button[] buttons = new Button[]{
				_emailFemaleButton, _emailMaleButton,
				_socialFemaleButton, _socialMaleButton
		};
		if (colors != null) {
			// ColorStateList takes the first state spec that matches, in order: selected or
			// pressed gives the button text color, and the empty spec, which matches everything,
			// must stay last as the default, buttonNormal.
			int[] states = {
					colors._buttonText.getDefaultColor(), colors._buttonText.getDefaultColor(),
					colors._buttonNormal
			};
			int[][] state = {
					new int[]{ android.R.attr.state_selected },
					new int[]{ android.R.attr.state_pressed },
					new int[]{}
			};
			ColorStateList textList = new ColorStateList(state, states);
			int normal = colors._buttonNormal;
			for (Button button : buttons) {
				button.setTextColor(textList);
				// Tints the existing background with MULTIPLY rather than replacing it, so the
				// layout's button shape is kept.
				button.getBackground().setColorFilter(normal, PorterDuff.Mode.MULTIPLY);
			}
		}

		// Pre-fill needs the views bound above, so it must run after they are looked up.
		if (_initialFlip == 3) {
			Bundle arguments = getArguments();
			showSocialSignup(arguments.getString("com.quavaren.registration.REG_TOKEN"),
					arguments.getString("com.quavaren.registration.EMAIL"),
					arguments.getString("com.quavaren.registration.FIRST_NAME"),
					arguments.getString("com.quavaren.registration.LAST_NAME"),
					arguments.getString("com.quavaren.registration.GENDER"),
					arguments.getString("com.quavaren.registration.ZIP"),
					arguments.getString("com.quavaren.registration.DATE_OF_BIRTH"));
		}

		return _view;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 7474 is the request code matched for social login results; other codes are ignored, and
		// so are all results when no GigyaClient is present.
		if (requestCode == 7474 && _gigyaClient != null) {
			_gigyaClient.onSocialLoginResult(resultCode, data);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.gigyaWelcomeLogInEmailButton) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
			_view.setDisplayedChild(1);
		} else if (id == R.id.gigyaWelcomeLogInFacebookButton) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
			// Each provider button passes its own code to startSocialLogin; the results return
			// through onActivityResult.
			_gigyaClient.startSocialLogin(1);
		} else if (id == R.id.gigyaWelcomeLogInTwitterButton) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_TWITTER);
			_gigyaClient.startSocialLogin(2);
		} else if (id == R.id.gigyaWelcomeLogInGoogleButton) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_GOOGLE);
			_gigyaClient.startSocialLogin(3);
		} else if (id == R.id.gigyaWelcomeRemindButton) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
			// Ask again in 30 days
			Calendar remindAt = Calendar.getInstance();
			remindAt.set(Calendar.HOUR, 12);
			remindAt.set(Calendar.MINUTE, 0);
			remindAt.set(Calendar.SECOND, 0);
			remindAt.set(Calendar.MILLISECOND, 0);
			remindAt.add(Calendar.DAY_OF_MONTH, 30);
			_gigyaClient._sharedPreferences.edit().putLong("RemindMe", remindAt.getTimeInMillis()).apply();
			_gigyaClient.closeLogin();
		} else if (id == R.id.gigyaWelcomeSkipButton) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
			// Ask again in 60 days
			Calendar remindAt = Calendar.getInstance();
			remindAt.set(Calendar.HOUR, 12);
			remindAt.set(Calendar.MINUTE, 0);
			remindAt.set(Calendar.SECOND, 0);
			remindAt.set(Calendar.MILLISECOND, 0);
			remindAt.add(Calendar.DAY_OF_MONTH, 60);
			_gigyaClient._sharedPreferences.edit().putLong("RemindMe", remindAt.getTimeInMillis()).apply();
			_gigyaClient.closeLogin();

		} else if (id == R.id.tritonLoginLoginButton) {
			setImeVisibility(_loginEmail);
			String email = _loginEmail.getText().toString();
			String password = _loginPassword.getText().toString();

			// Zero means no error; only the first failed check sets a message, so an invalid email
			// is reported even when the password is also empty.
			int error = 0;
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				error = R.string.triton_login_invalid_email;
			} else if (TextUtils.isEmpty(password)) {
				error = R.string.triton_login_no_password;
			}
			if (error != 0) {
				AlertDialogFragment.newInstance(0, error, false).show(getChildFragmentManager(), "alert");
			} else {
				ProgressDialogFragment loading = _gigyaClient._loading;
				// The shared loading dialog is shown only if it is not already added, because
				// showing a fragment that is already added throws.
				if (!loading.isAdded()) {
					loading.show(_gigyaClient.activity.getSupportFragmentManager(), "gigya loading");
				}
				// Sends accounts.login with the email as loginID, and gives LoginListener the same
				// email and password for the response.
				_gigyaClient.call(_gigyaClient.createBuilder("accounts.login").appendQueryParameter("loginID", email)
						.appendQueryParameter("password", password).build(),
						new GigyaClient.LoginListener(_gigyaClient, email, password));
			}
		} else if (id == R.id.tritonLoginForgotPassword) {
			setImeVisibility(_loginEmail);
			// The recovery dialog gets the email field, so it can use what the user has already
			// typed.
			new GigyaClient.RecoverPasswordDialog(_gigyaClient, _loginEmail)
					.show(_gigyaClient.activity.getSupportFragmentManager(), "dialog");
		} else if (id == R.id.tritonLoginSignUpButton) {
			setImeVisibility(_loginEmail);
			_view.setDisplayedChild(2);

		} else if (id == R.id.gigyaSignupEmailSetBirthdayButton) {
			doSetBirthday(_emailSetBirthdayButton);

		} else if (id == R.id.gigyaSignupEmailSubmitButton) {
			// Every handler hides the keyboard through _loginEmail's window token, whichever
			// page's field has focus.
			setImeVisibility(_loginEmail);

			String email = _emailEmail.getText().toString();
			String password = _emailPassword.getText().toString();
			String confirmPassword = _emailConfirmPassword.getText().toString();
			String zipcode = _emailZipcode.getText().toString();
			String birthday = _emailSetBirthdayButton.getText().toString();
			String firstName = _emailFirstName.getText().toString();
			String lastName = _emailLastName.getText().toString();

			Matcher dateMatcher = BIRTHDAY_PATTERN.matcher(birthday);

			// Checks run in order, email, password, matching confirmation, both names, a
			// five-digit zip, then birthday, and the first failure wins; for example a zip of
			// "1234" fails before the birthday is checked.
			int error = 0;
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				error = R.string.triton_login_invalid_email;
			} else if (TextUtils.isEmpty(password)) {
				error = R.string.triton_login_no_password;
			} else if (!password.equals(confirmPassword)) {
				error = R.string.triton_signup_passwords_not_equal;
			} else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
				error = R.string.gigya_signup_no_name;
			} else if (!Pattern.matches("^\\d{5}$", zipcode)) {
				error = R.string.triton_signup_invalid_zipcode;
			} else if (!dateMatcher.matches()) {
				error = R.string.triton_signup_no_birthday;
			} else {
				// Reached only when every check passed; turns "DOB: 1990-07-04" into "1990-07-04"
				// for registration.
				birthday = dateMatcher.group(1) + '-' + dateMatcher.group(2) + '-' + dateMatcher.group(3);
			}
			if (error != 0) {
				AlertDialogFragment.newInstance(0, error, false).show(getChildFragmentManager(), "alert");
			} else {
				// Gender is sent as a boolean that is true when the female button is selected;
				// RegistrationListener is an inner class of GigyaClient, hence the qualified new.
				_gigyaClient.new RegistrationListener(email, password, firstName, lastName,
						_emailFemaleButton.isSelected(), zipcode, birthday).startRegistration();
			}
		} else if (id == R.id.gigyaSignupSocialSetBirthdayButton) {
			doSetBirthday(_socialSetBirthdayButton);

		} else if (id == R.id.gigyaSignupSocialSubmitButton) {
			setImeVisibility(_loginEmail);

			String email = _socialEmail.getText().toString();
			String zipcode = _socialZipcode.getText().toString();
			String birthday = _socialSetBirthdayButton.getText().toString();
			String firstName = _socialFirstName.getText().toString();
			String lastName = _socialLastName.getText().toString();

			Matcher dateMatcher = BIRTHDAY_PATTERN.matcher(birthday);

			// Same check order as the email form, minus the password checks.
			int error = 0;
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				error = R.string.triton_login_invalid_email;
			} else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
				error = R.string.gigya_signup_no_name;
			} else if (!Pattern.matches("^\\d{5}$", zipcode)) {
				error = R.string.triton_signup_invalid_zipcode;
			} else if (!dateMatcher.matches()) {
				error = R.string.triton_signup_no_birthday;
			} else {
				birthday = dateMatcher.group(1) + '-' + dateMatcher.group(2) + '-' + dateMatcher.group(3);
			}
			if (error != 0) {
				AlertDialogFragment.newInstance(0, error, false).show(getChildFragmentManager(), "alert");
			} else {
				// Uses the client's stored social type and the token saved by showSocialSignup, so
				// this submit depends on showSocialSignup having run.
				_gigyaClient.new RegistrationListener(_gigyaClient._socialType, email, firstName, lastName,
						_socialFemaleButton.isSelected(), zipcode, birthday, _regToken).startRegistration();
			}
		} else if (id == R.id.gigyaSignupSocialCancelButton) {
			setImeVisibility(_loginEmail);
			// A social form reached from the welcome page goes back to page 0; one opened
			// directly, for example with START_WITH 3, closes the login instead.
			if(_initialFlip == 0) {
				_view.setDisplayedChild(0);
			} else {
				_gigyaClient.closeLogin();
			}
		}

	}

	/**
	 * Opens a date picker that starts on the date already on the button, or on today, and writes
	 * the picked date back to the button as "DOB: yyyy-MM-dd".
	 */
	public final void doSetBirthday(Button button) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		// Get default date
		String currentValue = button.getText().toString();
		Matcher matcher = BIRTHDAY_PATTERN.matcher(currentValue);
		if (matcher.matches()) {
			try {
				year = Integer.parseInt(matcher.group(1));
				// Calendar months count from zero, so "07" becomes 6; onDateSet adds the 1 back.
				month = Integer.parseInt(matcher.group(2)) - 1;
				day = Integer.parseInt(matcher.group(3));
			} catch (NumberFormatException e) {
				// Fields parsed before the failing one keep their parsed values, and the rest keep
				// today's values.
				Log.w("GigyaLoginFragment", "NumberFormatException parsing DOB: " + e.getMessage(), e);
			}
		}

		DatePickerFragment fragment = DatePickerFragment.newInstance(year, month, day);
		fragment._listener = new DatePickerFragment.DatePickerFragmentListener() {
			@Override
			public void onDateSet(int year, int month, int day) {
				// Locale.US keeps ASCII digits and zero padding, so the text always matches
				// BIRTHDAY_PATTERN on submit; for example year 1990, month 6, day 4 gives "DOB:
				// 1990-07-04".
				button.setText(String.format(Locale.US, "DOB: %04d-%02d-%02d", year, month + 1, day));
			}
		};
		fragment.show(getChildFragmentManager(), "dialog");
	}

	@SuppressLint("SetTextI18n")
	public final void showSocialSignup(String regToken, String email, String firstName,
								  String lastName, String gender, String zipcode,
								  String dob) {
		_regToken = regToken;
		// Only "m" selects male; any other gender value, null included, selects female.
		if ("m".equals(gender)) {
			_socialMaleButton.setSelected(true);
			_socialFemaleButton.setSelected(false);
		} else {
			_socialMaleButton.setSelected(false);
			_socialFemaleButton.setSelected(true);
		}

		if (!TextUtils.isEmpty(email)) {
			_socialEmail.setText(email);
		}
		if (!TextUtils.isEmpty(firstName)) {
			_socialFirstName.setText(firstName);
		}
		if (!TextUtils.isEmpty(lastName)) {
			_socialLastName.setText(lastName);
		}
		if (!TextUtils.isEmpty(zipcode)) {
			_socialZipcode.setText(zipcode);
		}
		if (!TextUtils.isEmpty(dob)) {
			// The prefix is added so that submit accepts the birthday only if dob is in yyyy-MM-dd
			// form; any other form fails the birthday check.
			_socialSetBirthdayButton.setText("DOB: " + dob);
		}
		_view.setDisplayedChild(3);
	}

	/**
	 * Hides the soft keyboard for the window that holds the given view; it does nothing when the
	 * system returns no InputMethodManager.
	 */
	public final void setImeVisibility(EditText view) {
		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
