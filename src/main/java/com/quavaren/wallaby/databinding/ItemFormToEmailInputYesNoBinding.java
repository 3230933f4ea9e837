package com.quavaren.wallaby.databinding;

import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.google.android.material.radiobutton.MaterialRadioButton;

public final class ItemFormToEmailInputYesNoBinding {

    public ItemFormToEmailInputYesNoBinding(@NonNull LinearLayout rootView,
                                            @NonNull MaterialRadioButton radioFormToEmailItemNo,
                                            @NonNull MaterialRadioButton radioFormToEmailItemYes,
                                            @NonNull RadioGroup radioGroupFormToEmailItem) {
        this.rootView = rootView;
        this.radioFormToEmailItemNo = radioFormToEmailItemNo;
        this.radioFormToEmailItemYes = radioFormToEmailItemYes;
        this.radioGroupFormToEmailItem = radioGroupFormToEmailItem;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Display RadioButton to select "No" on a yes/no form to email input.
     */
    @NonNull
    public final MaterialRadioButton radioFormToEmailItemNo;

    /**
     * Display RadioButton to select "Yes" on a yes/no form to email input.
     */
    @NonNull
    public final MaterialRadioButton radioFormToEmailItemYes;

    /**
     * Container for the yes/no RadioButtons.
     */
    @NonNull
    public final RadioGroup radioGroupFormToEmailItem;

}
