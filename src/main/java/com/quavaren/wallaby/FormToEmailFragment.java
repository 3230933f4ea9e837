/*
 * Builds a form from the feature's items and keeps one answer source per item in _inputs, at the
 * same index as its item. On the send button it checks the required answers and starts an email
 * chooser. Answers outlive the views: keepAnswers copies them into _savedAnswers when the view is
 * destroyed or the state is saved. onCreateView refills the inputs from the saved bundle or,
 * failing that, from _savedAnswers. The index match between _feature._items, _inputs and the saved
 * answer list is what lets send and the restore pair each answer with its item.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.quavaren.wallaby.databinding.FragmentFormToEmailBinding;
import com.quavaren.wallaby.databinding.ItemFormToEmailHeadingBinding;
import com.quavaren.wallaby.databinding.ItemFormToEmailInputLongBinding;
import com.quavaren.wallaby.databinding.ItemFormToEmailInputShortBinding;
import com.quavaren.wallaby.databinding.ItemFormToEmailInputYesNoBinding;
import com.quavaren.wallaby.databinding.ItemFormToEmailTextBinding;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FormToEmail;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;

/**
 * Shows the form of a FormToEmail feature, built from its items: headings, texts, short and long text inputs and
 * yes/no choices. Send checks that every required item is answered (refusing with
 * R.string.feature_form_to_email_required_missing and marking the items left empty), then starts the email to the
 * feature's address with its subject and the answers.
 */
public class FormToEmailFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FormToEmailFragment";
    /**
     * Bundle key for the answer list, one string per item by index; null entries stand for items
     * without an input.
     */
    private static final String STATE_ANSWERS = "com.quavaren.wallaby.ANSWERS";

    /**
     * Set in onAttach from the arguments and not null after it, since a missing feature throws
     * there.
     */
    public FormToEmail _feature;
    /**
     * Null between onDestroyView and the next onCreateView; send and onSaveInstanceState check it
     * before touching views.
     */
    public FragmentFormToEmailBinding binding;
    /** One entry per item of the feature: the input that answers it, or null for a heading or a text */
    public final ArrayList<Object> _inputs = new ArrayList<>();
    /** The answers as they were when the form's views were last taken down, or null */
    private ArrayList<String> _savedAnswers;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        _feature = args != null ? args.getParcelable("com.quavaren.wallaby.FEATURE") : null;
        // Failing at attach keeps every later method, all of which read the feature's colors or
        // items, from meeting a null feature.
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentFormToEmailBinding.inflate(inflater, container, false);
        FeatureColors colors = _feature._colors;
        binding.getRoot().setBackgroundColor(colors._background);

        if (_feature._showTitle) {
            binding.textFormToEmailTitle.setBackgroundColor(colors._titleBackground);
            binding.textFormToEmailTitle.setTextColor(colors._titleText);
            binding.textFormToEmailTitle.setText(_feature._name);
            // The title sits at the bottom of its view, at the start edge or centered as the
            // feature says.
            binding.textFormToEmailTitle.setGravity(Gravity.BOTTOM |
                    (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            binding.textFormToEmailTitle.setVisibility(View.GONE);
        }

        // A saved bundle wins over _savedAnswers. A recreated fragment has only the bundle, while
        // a view rebuilt from the back stack gets null here and falls back to what onDestroyView
        // kept.
        ArrayList<String> answers = savedInstanceState != null
                ? savedInstanceState.getStringArrayList(STATE_ANSWERS) : _savedAnswers;
        LinearLayout items = binding.layoutFormToEmailItems;
        // Cleared before refilling so index i of _inputs always answers item i, even when the view
        // is built again.
        _inputs.clear();
        for (int i = 0; i < _feature._items.size(); i++) {
            FormToEmail.Item item = _feature._items.get(i);
            // A saved list shorter than the items leaves the rest without an answer; for example,
            // 3 saved answers and 5 items give null for items 3 and 4.
            String answer = answers != null && i < answers.size() ? answers.get(i) : null;
            _inputs.add(addItem(inflater, items, item, answer));
        }

        ViewCompat.setBackgroundTintList(binding.buttonFormToEmailSend, colors._buttonBackground);
        binding.buttonFormToEmailSend.setTextColor(colors._buttonText);
        // Only a non-empty button text replaces the layout's own label.
        if (!TextUtils.isEmpty(_feature._buttonText)) {
            binding.buttonFormToEmailSend.setText(_feature._buttonText);
        }
        binding.buttonFormToEmailSend.setOnClickListener(this);
        return binding.getRoot();
    }

    /**
     * Adds the views of one item to the form.
     *
     * @return the view holding its answer: the EditText, or the yes/no binding; null for an item without one
     */
    public Object addItem(LayoutInflater inflater, LinearLayout items, FormToEmail.Item item, String answer) {
        FeatureColors colors = _feature._colors;
        int foreground = colors._foreground;
        String text = item._text != null ? item._text : "";
        switch (item._type) {
            case HEADING: {
                // Inflated with attach set to true, so the heading row goes straight into the
                // items layout in item order.
                ItemFormToEmailHeadingBinding heading = ItemFormToEmailHeadingBinding.inflate(inflater, items, true);
                heading.textFormToEmailHeading.setTextColor(colors._header);
                heading.textFormToEmailHeading.setText(text);
                return null;
            }
            case TEXT: {
                addText(inflater, items, text);
                return null;
            }
            case INPUT_SHORT: {
                ItemFormToEmailInputShortBinding input = ItemFormToEmailInputShortBinding.inflate(inflater, items, true);
                // Every input row comes from the same layout, so the rows share view IDs. Turning
                // off the parent's saved-state pass keeps the framework from restoring one row's
                // text into all of them. Answers come back through the answer list instead.
                input.getRoot().setSaveFromParentEnabled(false);
                input.textFormToEmailRequired.setTextColor(foreground);
                input.textFormToEmailRequired.setVisibility(item._required ? View.VISIBLE : View.GONE);
                return setUpInput(input.inputFormToEmailShort, input.inputLayoutFormToEmailShort,
                        input.inputFormToEmailShortModern, text, answer);
            }
            case INPUT_LONG: {
                ItemFormToEmailInputLongBinding input = ItemFormToEmailInputLongBinding.inflate(inflater, items, true);
                input.getRoot().setSaveFromParentEnabled(false);
                input.textFormToEmailRequired.setTextColor(foreground);
                input.textFormToEmailRequired.setVisibility(item._required ? View.VISIBLE : View.GONE);
                return setUpInput(input.inputFormToEmailLong, input.inputLayoutFormToEmailLong,
                        input.inputFormToEmailLongModern, text, answer);
            }
            case YES_NO: {
                // the question above the choice
                if (!TextUtils.isEmpty(text)) {
                    // The question is shown as a separate text row. A required choice gets the
                    // required label in parentheses here, because the choice row has no required
                    // label of its own.
                    addText(inflater, items, item._required
                            ? text + " (" + getString(R.string.feature_form_to_email_required) + ")" : text);
                }
                ItemFormToEmailInputYesNoBinding choice = ItemFormToEmailInputYesNoBinding.inflate(inflater, items, true);
                choice.getRoot().setSaveFromParentEnabled(false);
                ColorStateList tint = ColorStateList.valueOf(colors._highlight);
                choice.radioFormToEmailItemYes.setTextColor(foreground);
                choice.radioFormToEmailItemNo.setTextColor(foreground);
                CompoundButtonCompat.setButtonTintList(choice.radioFormToEmailItemYes, tint);
                CompoundButtonCompat.setButtonTintList(choice.radioFormToEmailItemNo, tint);
                // A saved answer is the yes or no string that answerOf returned, so it is matched
                // against the same strings to check the button again. Any other value, such as "",
                // leaves both buttons unchecked.
                if (getString(R.string.feature_form_to_email_yes).equals(answer)) {
                    choice.radioFormToEmailItemYes.setChecked(true);
                } else if (getString(R.string.feature_form_to_email_no).equals(answer)) {
                    choice.radioFormToEmailItemNo.setChecked(true);
                }
                // Picking either button clears the required mark, which markMissing puts on the No
                // button.
                choice.radioGroupFormToEmailItem.setOnCheckedChangeListener(
                        (group, checkedId) -> choice.radioFormToEmailItemNo.setError(null));
                return choice;
            }
            // Other item types add no views and have no answer.
            default:
                return null;
        }
    }

    /**
     * Adds a plain text row in the foreground color; used for TEXT items and for the question
     * above a yes/no choice.
     */
    public void addText(LayoutInflater inflater, LinearLayout items, String text) {
        ItemFormToEmailTextBinding textItem = ItemFormToEmailTextBinding.inflate(inflater, items, true);
        textItem.textFormToEmailItem.setTextColor(_feature._colors._foreground);
        textItem.textFormToEmailItem.setText(text);
    }

    /** Shows the plain or the material text field, as the feature's style says, and returns it. */
    public EditText setUpInput(EditText plain, TextInputLayout modernLayout, EditText modern, String hint,
                               String answer) {
        int foreground = _feature._colors._foreground;
        EditText input;
        // Both fields are in the layout and the unused one is hidden, so the returned field is the
        // one answers are read from.
        if (_feature._isModernStyle) {
            plain.setVisibility(View.GONE);
            modernLayout.setHint(hint);
            // The hint color comes from the foreground color through
            // FeatureColors.createHintColor; the material layout takes it as a color state list,
            // the plain field as an int.
            modernLayout.setHintTextColor(ColorStateList.valueOf(FeatureColors.createHintColor(foreground)));
            input = modern;
        } else {
            modernLayout.setVisibility(View.GONE);
            plain.setHint(hint);
            plain.setHintTextColor(FeatureColors.createHintColor(foreground));
            input = plain;
        }
        input.setTextColor(foreground);
        // A null answer keeps the field as inflated; a saved "" sets the same empty text.
        if (answer != null) {
            input.setText(answer);
        }
        return input;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without views, the answers kept at onDestroyView are saved as they are.
        if (binding != null) {
            keepAnswers();
        }
        if (_savedAnswers != null) {
            outState.putStringArrayList(STATE_ANSWERS, _savedAnswers);
        }
    }

    private void keepAnswers() {
        // One entry per input, in the same order, so the indexes still match the feature's items.
        ArrayList<String> answers = new ArrayList<>(_inputs.size());
        for (Object input : _inputs) {
            answers.add(answerOf(input));
        }
        _savedAnswers = answers;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers are copied before the views are dropped, so a view built again later can refill
        // them.
        if (binding != null) {
            keepAnswers();
        }
        binding = null;
        // The inputs belong to the destroyed view hierarchy; clearing them drops those references.
        _inputs.clear();
    }

    /** The answer given in an input, "" when none; null for an item without an input. */
    public String answerOf(Object input) {
        if (input instanceof EditText) {
            // Trimmed, so an answer of only spaces counts as empty for the required check.
            return ((EditText) input).getText().toString().trim();
        } else if (input instanceof ItemFormToEmailInputYesNoBinding) {
            ItemFormToEmailInputYesNoBinding choice = (ItemFormToEmailInputYesNoBinding) input;
            if (choice.radioFormToEmailItemYes.isChecked()) {
                return getString(R.string.feature_form_to_email_yes);
            } else if (choice.radioFormToEmailItemNo.isChecked()) {
                return getString(R.string.feature_form_to_email_no);
            }
            // With neither button checked the answer is "", which send treats as unanswered.
            return "";
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_form_to_email_send) {
            send();
        }
    }

    /**
     * Sends the answers, unless a required item is left empty: then those items are marked and the form says why
     * it isn't sent.
     *
     * @return whether the email was started
     */
    public boolean send() {
        // With no views there is nothing to read, so nothing is sent.
        if (binding == null) {
            return false;
        }
        String requiredError = getString(R.string.feature_form_to_email_required_error);
        View firstMissing = null;
        StringBuilder body = new StringBuilder();
        if (!TextUtils.isEmpty(_feature._emailMessage)) {
            body.append(_feature._emailMessage).append("\n\n");
        }
        // Walks every item instead of stopping at the first gap, so all missing required items are
        // marked in one pass.
        for (int i = 0; i < _feature._items.size(); i++) {
            FormToEmail.Item item = _feature._items.get(i);
            Object input = _inputs.get(i);
            String answer = answerOf(input);
            // Headings never have an input. A non-empty heading adds its text on a line of its
            // own, set off by a newline before it; for example, a heading "Contact" appends
            // "\nContact\n".
            if (item._type == FormToEmail.ItemType.HEADING) {
                if (!TextUtils.isEmpty(item._text)) {
                    body.append('\n').append(item._text).append('\n');
                }
                continue;
            }
            // TEXT items and other types without an input give null and add nothing to the body.
            if (answer == null) {
                continue;
            }
            if (!item._required && answer.isEmpty()) {
                // an optional item left empty is left out
                continue;
            }
            if (item._required && answer.isEmpty()) {
                View marked = markMissing(input, requiredError);
                if (firstMissing == null) {
                    firstMissing = marked;
                }
                continue;
            }
            // An answered item loses any mark left by an earlier failed send.
            clearMissing(input);
            body.append(getString(R.string.feature_form_to_email_answer_format,
                    item._text != null ? item._text : "", answer)).append('\n');
        }

        // Focus goes to the first gap, and the dialog says why nothing was sent.
        if (firstMissing != null) {
            firstMissing.requestFocus();
            AlertDialogFragment.newInstance(0, R.string.feature_form_to_email_required_missing, false)
                    .show(getChildFragmentManager(), "alert");
            return false;
        }

        // Several addresses may be given, separated by commas. Each is trimmed for EXTRA_EMAIL, so
        // two addresses with a space after the comma become two clean entries, while the mailto
        // URI keeps the whole trimmed text.
        String address = _feature._emailAddress != null ? _feature._emailAddress.trim() : "";
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        if (!address.isEmpty()) {
            String[] addresses = address.split(",");
            for (int i = 0; i < addresses.length; i++) {
                addresses[i] = addresses[i].trim();
            }
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        }
        // The subject falls back to the feature's name when none is set.
        intent.putExtra(Intent.EXTRA_SUBJECT, !TextUtils.isEmpty(_feature._emailSubject)
                ? _feature._emailSubject : _feature._name);
        // Trimmed so a body that starts with a heading's newline or ends with an answer's newline
        // has no stray blank lines.
        intent.putExtra(Intent.EXTRA_TEXT, body.toString().trim());
        try {
            // A chooser lets the user pick the email app. When no app can take the intent, the
            // catch shows an alert instead of crashing.
            startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to send email", e);
            AlertDialogFragment.newInstance(0, R.string.feature_feed_no_activity, false)
                    .show(getChildFragmentManager(), "alert");
            return false;
        }
    }

    /** Marks an input left empty; returns the view to focus. */
    public View markMissing(Object input, String error) {
        // Material fields show the error on their TextInputLayout, plain fields on the EditText
        // itself.
        if (input instanceof EditText) {
            EditText editText = (EditText) input;
            TextInputLayout layout = findTextInputLayout(editText);
            if (layout != null) {
                layout.setError(error);
            } else {
                editText.setError(error);
            }
            return editText;
        }
        // Any other input is taken to be a yes/no choice. send calls this only for inputs whose
        // answer is non-null, and answerOf gives non-null only for these two kinds.
        ItemFormToEmailInputYesNoBinding choice = (ItemFormToEmailInputYesNoBinding) input;
        choice.radioFormToEmailItemNo.setError(error);
        // The group is returned so focus goes to the whole choice rather than to one button.
        return choice.radioGroupFormToEmailItem;
    }

    /**
     * Undoes markMissing on the same view it marked.
     */
    public void clearMissing(Object input) {
        if (input instanceof EditText) {
            TextInputLayout layout = findTextInputLayout((EditText) input);
            if (layout != null) {
                layout.setError(null);
            } else {
                ((EditText) input).setError(null);
            }
        } else if (input instanceof ItemFormToEmailInputYesNoBinding) {
            ((ItemFormToEmailInputYesNoBinding) input).radioFormToEmailItemNo.setError(null);
        }
    }

    /** The material layout around a text field, if it has one. */
    public static TextInputLayout findTextInputLayout(EditText editText) {
        // Walks up the parents until one is a TextInputLayout; a parent that is not a View, such
        // as the one above the root, ends the walk with null.
        for (android.view.ViewParent parent = editText.getParent(); parent instanceof View;
             parent = parent.getParent()) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
        }
        return null;
    }
}
