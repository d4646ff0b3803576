/*
 * Re-exports the generated R resource identifiers through nested holder classes grouped by
 * resource type, so other code can refer to names like ResourceIds.LayoutIds.file_choose instead
 * of R directly. Each field is copied from the R field of the same name when its holder class is
 * initialized, so every value matches the resources of the current build. Renaming or removing a
 * resource means editing the matching line here as well, since a missing R field stops
 * compilation.
 */
package com.privilia.mobile.android.util21;

public final class ResourceIds {

	/**
	 * Layout resource ids: dialog and chooser layouts first, then the function view variants, menu
	 * and tag layouts, and finally login_view.
	 */
	public static final class LayoutIds {
		public static final int choice_dialog = R.layout.choice_dialog;
		public static final int choice_dialog_item = R.layout.choice_dialog_item;
		public static final int confirm_dialog = R.layout.confirm_dialog;
		public static final int confirm_dialog_option_item = R.layout.confirm_dialog_option_item;
		public static final int file_choose = R.layout.file_choose;
		public static final int file_choose_item = R.layout.file_choose_item;
		/**
		 * Function view layouts in horizontal and vertical forms, each in fill_parent and
		 * wrap_content variants, followed by the item layout.
		 */
		public static final int function_horizontal_fill_parent_view = R.layout.function_horizontal_fill_parent_view;
		public static final int function_horizontal_wrap_content_view = R.layout.function_horizontal_wrap_content_view;
		public static final int function_vertical_fill_parent_view = R.layout.function_vertical_fill_parent_view;
		public static final int function_vertical_wrap_content_view = R.layout.function_vertical_wrap_content_view;
		public static final int function_view_item = R.layout.function_view_item;
		public static final int input_dialog = R.layout.input_dialog;
		public static final int input_dialog_item = R.layout.input_dialog_item;

		public static final int menu_item = R.layout.menu_item;
		public static final int tag_choice_item = R.layout.tag_choice_item;
		public static final int tag_choice = R.layout.tag_choice;
		public static final int tag_item = R.layout.tag_item;

		public static final int login_view = R.layout.login_view;
	}

	/**
	 * View ids; each name starts with the layout group it belongs to, such as ChoiceDialog,
	 * FileChoose, TagChoice or LoginMain.
	 */
	public static final class ViewIds {
		public static final int ChoiceDialogItemDescriptionTextView = R.id.ChoiceDialogItemDescriptionTextView;
		public static final int ChoiceDialogItemIconImageView = R.id.ChoiceDialogItemIconImageView;
		public static final int ChoiceDialogItemTitleTextView = R.id.ChoiceDialogItemTitleTextView;
		public static final int ChoiceDialogLinearLayout = R.id.ChoiceDialogLinearLayout;
		public static final int ChoiceDialogListView = R.id.ChoiceDialogListView;
		public static final int ChoiceDialogMessageTextView = R.id.ChoiceDialogMessageTextView;
		public static final int ConfirmDialogListView = R.id.ConfirmDialogListView;
		public static final int ConfirmDialogOptionItemCheckBox = R.id.ConfirmDialogOptionItemCheckBox;
		public static final int ConfirmDialogOptionItemDescriptionTextView = R.id.ConfirmDialogOptionItemDescriptionTextView;
		public static final int ConfirmDialogOptionItemIconImageView = R.id.ConfirmDialogOptionItemIconImageView;
		public static final int ConfirmDialogOptionItemlinearLayout = R.id.ConfirmDialogOptionItemlinearLayout;
		public static final int ConfirmDialogOptionItemTitleTextView = R.id.ConfirmDialogOptionItemTitleTextView;
		public static final int FileChooseCancelButton = R.id.FileChooseCancelButton;
		public static final int FileChooseItemImageView = R.id.FileChooseItemImageView;
		public static final int FileChooseItemTextView = R.id.FileChooseItemTextView;
		public static final int FileChooseLinearLayout = R.id.FileChooseLinearLayout;
		public static final int FileChooseListView = R.id.FileChooseListView;
		public static final int FileChooseOKButton = R.id.FileChooseOKButton;
		public static final int FileChoosePathTextView = R.id.FileChoosePathTextView;
		public static final int FunctionViewCenterLinearLayout = R.id.FunctionViewCenterLinearLayout;
		public static final int FunctionViewItemImageView = R.id.FunctionViewItemImageView;
		public static final int FunctionViewItemTextView = R.id.FunctionViewItemTextView;
		public static final int FunctionViewLeftLinearLayout = R.id.FunctionViewLeftLinearLayout;
		public static final int FunctionViewRightLinearLayout = R.id.FunctionViewRightLinearLayout;
		public static final int InputDialogItemDescriptionTextView = R.id.InputDialogItemDescriptionTextView;
		public static final int InputDialogItemEditText = R.id.InputDialogItemEditText;
		public static final int InputDialogItemIconImageView = R.id.InputDialogItemIconImageView;
		public static final int InputDialogItemTitleTextView = R.id.InputDialogItemTitleTextView;
		public static final int InputDialogLinearLayout = R.id.InputDialogLinearLayout;

		public static final int MenuItemImageView = R.id.MenuItemImageView;
		public static final int MenuItemTextView = R.id.MenuItemTextView;
		public static final int MenuItemUnderlineLinearLayout = R.id.MenuItemUnderlineLinearLayout;
		/**
		 * Names here must match the R field names character for character, including their
		 * existing spelling and case.
		 */
		public static final int TagChoiceAvalibleTagFilterEditText = R.id.TagChoiceAvalibleTagFilterEditText;
		public static final int TagChoiceAvalibleTagGridView = R.id.TagChoiceAvalibleTagGridView;
		public static final int TagChoiceAvalibleTagListView = R.id.TagChoiceAvalibleTagListView;
		public static final int TagChoiceAvalibleTagTextView = R.id.TagChoiceAvalibleTagTextView;
		public static final int TagChoiceCancelButton = R.id.TagChoiceCancelButton;
		public static final int TagChoiceClearButton = R.id.TagChoiceClearButton;
		public static final int TagChoiceItemTextView = R.id.TagChoiceItemTextView;
		public static final int TagChoiceNewTagButton = R.id.TagChoiceNewTagButton;
		public static final int TagChoiceNewTagEditText = R.id.TagChoiceNewTagEditText;
		public static final int TagChoiceNewTagLinearLayout = R.id.TagChoiceNewTagLinearLayout;
		public static final int TagChoiceOKButton = R.id.TagChoiceOKButton;
		public static final int TagChoiceSelectedTagGridView = R.id.TagChoiceSelectedTagGridView;
		public static final int TagChoiceSelectedTagListView = R.id.TagChoiceSelectedTagListView;
		public static final int TagChoiceSelectedTagTextView = R.id.TagChoiceSelectedTagTextView;
		public static final int TagItemTextView = R.id.TagItemTextView;

		/**
		 * Login ids fall into Main, Signup, ForgetPassword and ModifyPassword groups.
		 */
		public static final int LoginMainLinearLayout = R.id.LoginMainLinearLayout;
		public static final int LoginMainLoginLinearLayout = R.id.LoginMainLoginLinearLayout;
		public static final int LoginMainEmailEditText = R.id.LoginMainEmailEditText;
		public static final int LoginMainPasswordEditText = R.id.LoginMainPasswordEditText;
		public static final int LoginMainLoginButton = R.id.LoginMainLoginButton;
		public static final int LoginMainLogoutLinearLayout = R.id.LoginMainLogoutLinearLayout;
		public static final int LoginMainLogoutEmailTextView = R.id.LoginMainLogoutEmailTextView;
		public static final int LoginMainLogoutButton = R.id.LoginMainLogoutButton;
		public static final int LoginMainSignupButton = R.id.LoginMainSignupButton;
		public static final int LoginMainModifyPasswordButton = R.id.LoginMainModifyPasswordButton;
		public static final int LoginMainForgetPasswordButton = R.id.LoginMainForgetPasswordButton;
		public static final int LoginSignupLinearLayout = R.id.LoginSignupLinearLayout;
		public static final int LoginSignupEmailEditText = R.id.LoginSignupEmailEditText;
		public static final int LoginSignupSignupButton = R.id.LoginSignupSignupButton;
		public static final int LoginForgetPasswordLinearLayout = R.id.LoginForgetPasswordLinearLayout;
		public static final int LoginForgetPasswordEmailEditText = R.id.LoginForgetPasswordEmailEditText;
		public static final int LoginForgetPasswordResetButton = R.id.LoginForgetPasswordResetButton;
		public static final int LoginModifyPasswordLinearLayout = R.id.LoginModifyPasswordLinearLayout;
		public static final int LoginModifyPasswordEmailEditText = R.id.LoginModifyPasswordEmailEditText;
		public static final int LoginModifyPasswordPasswordEditText = R.id.LoginModifyPasswordPasswordEditText;
		public static final int LoginModifyPasswordNewPasswordEditText = R.id.LoginModifyPasswordNewPasswordEditText;
		public static final int LoginModifyPasswordConfirmPasswordEditText = R.id.LoginModifyPasswordConfirmPasswordEditText;
		public static final int LoginModifyPasswordModifyButton = R.id.LoginModifyPasswordModifyButton;
	}

	/**
	 * String resource ids; the second group holds the login-related labels.
	 */
	public static final class StringIds {
		public static final int All = R.string.All;
		public static final int AvalibleTag = R.string.AvalibleTag;
		public static final int Cancel = R.string.Cancel;
		public static final int ChoiceTag = R.string.ChoiceTag;
		public static final int Clear = R.string.Clear;
		public static final int OK = R.string.OK;
		public static final int SelectedTag = R.string.SelectedTag;
		public static final int Waiting = R.string.Waiting;

		public static final int Login = R.string.Login;
		public static final int EmailColon = R.string.EmailColon;
		public static final int PasswordColon = R.string.PasswordColon;
		public static final int Logout = R.string.Logout;
		public static final int Signup = R.string.Signup;
		public static final int New = R.string.New;
		public static final int ModifyPassword = R.string.ModifyPassword;
		public static final int ForgetPassword = R.string.ForgetPassword;
		public static final int ResetPassword = R.string.ResetPassword;
		public static final int NewPasswordColon = R.string.NewPasswordColon;
		public static final int ConfirmPasswordColon = R.string.ConfirmPasswordColon;
	}

	/**
	 * Animation resource ids: fades, slides and combined fade-slides for entering and leaving in
	 * each of four directions, plus flash_slow.
	 */
	public static final class AnimIds {
		public static final int fade_in = R.anim.fade_in;
		public static final int fade_in_slow = R.anim.fade_in_slow;
		public static final int fade_out = R.anim.fade_out;
		public static final int fade_out_slow = R.anim.fade_out_slow;
		public static final int fade_slide_in_down = R.anim.fade_slide_in_down;
		public static final int fade_slide_in_left = R.anim.fade_slide_in_left;
		public static final int fade_slide_in_right = R.anim.fade_slide_in_right;
		public static final int fade_slide_in_up = R.anim.fade_slide_in_up;
		public static final int fade_slide_out_down = R.anim.fade_slide_out_down;
		public static final int fade_slide_out_left = R.anim.fade_slide_out_left;
		public static final int fade_slide_out_right = R.anim.fade_slide_out_right;
		public static final int fade_slide_out_up = R.anim.fade_slide_out_up;
		public static final int flash_slow = R.anim.flash_slow;
		public static final int slide_in_down = R.anim.slide_in_down;
		public static final int slide_in_left = R.anim.slide_in_left;
		public static final int slide_in_right = R.anim.slide_in_right;
		public static final int slide_in_up = R.anim.slide_in_up;
		public static final int slide_out_down = R.anim.slide_out_down;
		public static final int slide_out_left = R.anim.slide_out_left;
		public static final int slide_out_right = R.anim.slide_out_right;
		public static final int slide_out_up = R.anim.slide_out_up;
	}
}
