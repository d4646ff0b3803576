/*
 * Gathers Android resource ids from the generated R class into static int constants, grouped by
 * resource kind into five nested classes: strings, dimensions, view ids, drawables and layouts.
 * Each constant takes the R field of the same name, so other code can reach resources through
 * these groups, as the photo view and photo edit activities do. No logic runs here. If a resource
 * is renamed or removed in the resource files, its R field disappears and this class stops
 * compiling, so the two must change together.
 */
package com.privilia.mobile.android.utilphotoview;

/**
 * Final and holding only nested classes, it is never subclassed; constants are reached through a
 * group, for example ResourceIds.LayoutIds.activity_photo_edit.
 */
public final class ResourceIds
{
	/**
	 * String resource ids. The value is only the id, not the text, so it must be resolved through
	 * getString or passed to a method that takes a string id; Android then picks the text from the
	 * string tables that match the device locale.
	 */
	public static final class StringIds
	{
		public static final int All = R.string.All;
		public static final int Cancel = R.string.Cancel;
		public static final int Clear = R.string.Clear;
		public static final int OK = R.string.OK;
		public static final int Login = R.string.Login;
		public static final int Logout = R.string.Logout;
		public static final int Signup = R.string.Signup;
		public static final int ModifyPassword = R.string.ModifyPassword;
		public static final int ForgetPassword = R.string.ForgetPassword;
		public static final int ResetPassword = R.string.ResetPassword;
		public static final int EmailColon = R.string.EmailColon;
		public static final int PasswordColon = R.string.PasswordColon;
		public static final int NewPasswordColon = R.string.NewPasswordColon;
		public static final int ConfirmPasswordColon = R.string.ConfirmPasswordColon;
		public static final int Waiting = R.string.Waiting;
		public static final int New = R.string.New;
		public static final int SelectedTag = R.string.SelectedTag;
		public static final int AvalibleTag = R.string.AvalibleTag;
		public static final int ChoiceTag = R.string.ChoiceTag;
		/**
		 * Save and SaveChangedQuestion are the title and message of the dialog ActivityPhotoEdit
		 * opens when back is pressed on an edited image.
		 */
		public static final int Save = R.string.Save;
		public static final int SaveChangedQuestion = R.string.SaveChangedQuestion;
	}

	/**
	 * Dimension resource ids. Callers convert them to pixels, as ActivityPhotoEdit does with
	 * getDimensionPixelSize, so sizes follow screen density instead of being fixed numbers in
	 * code.
	 */
	public static final class DimenIds
	{
		public static final int Button = R.dimen.Button;
		public static final int LoginInputText = R.dimen.LoginInputText;
		public static final int MenuTextSize = R.dimen.MenuTextSize;
		public static final int MenuItemMarginLeft = R.dimen.MenuItemMarginLeft;
		public static final int MenuItemMarginRight = R.dimen.MenuItemMarginRight;
		public static final int MenuItemMarginBottom = R.dimen.MenuItemMarginBottom;
		public static final int MenuItemMarginTop = R.dimen.MenuItemMarginTop;
		public static final int LoginLabelText = R.dimen.LoginLabelText;
		public static final int ChoiceDialogItemTitle = R.dimen.ChoiceDialogItemTitle;
		public static final int ChoiceDialogItemDescription = R.dimen.ChoiceDialogItemDescription;
		public static final int PhotoDescription = R.dimen.PhotoDescription;
		/**
		 * FunctionItemWidth and FunctionItemHeight size every icon item on the photo editor's
		 * function bar.
		 */
		public static final int FunctionItemWidth = R.dimen.FunctionItemWidth;
		public static final int FunctionItemHeight = R.dimen.FunctionItemHeight;
	}

	/**
	 * View ids declared in layouts. findViewById searches only the current content view, so an id
	 * must be looked up after setContentView of a layout that contains it; otherwise the lookup
	 * returns null and the later casts or calls fail.
	 */
	public static final class ViewIds
	{
		public static final int ChoiceDialogListView = R.id.ChoiceDialogListView;
		public static final int ChoiceDialogLinearLayout = R.id.ChoiceDialogLinearLayout;
		public static final int ChoiceDialogItemIconImageView = R.id.ChoiceDialogItemIconImageView;
		public static final int ChoiceDialogItemTitleTextView = R.id.ChoiceDialogItemTitleTextView;
		public static final int ChoiceDialogItemDescriptionTextView = R.id.ChoiceDialogItemDescriptionTextView;
		public static final int ChoiceDialogMessageTextView = R.id.ChoiceDialogMessageTextView;
		public static final int LoginMainLinearLayout = R.id.LoginMainLinearLayout;
		public static final int LoginMainLoginLinearLayout = R.id.LoginMainLoginLinearLayout;
		public static final int LoginMainEmailEditText = R.id.LoginMainEmailEditText;
		public static final int LoginMainPasswordEditText = R.id.LoginMainPasswordEditText;
		public static final int LoginMainLoginButton = R.id.LoginMainLoginButton;
		public static final int LoginMainLogoutLinearLayout = R.id.LoginMainLogoutLinearLayout;
		public static final int LoginMainLogoutEmailTextView = R.id.LoginMainLogoutEmailTextView;
		public static final int LoginMainLogoutButton = R.id.LoginMainLogoutButton;
		public static final int LoginMainForgetPasswordButton = R.id.LoginMainForgetPasswordButton;
		public static final int LoginMainModifyPasswordButton = R.id.LoginMainModifyPasswordButton;
		public static final int LoginMainSignupButton = R.id.LoginMainSignupButton;
		public static final int LoginSignupEmailEditText = R.id.LoginSignupEmailEditText;
		public static final int LoginSignupLinearLayout = R.id.LoginSignupLinearLayout;
		public static final int LoginSignupSignupButton = R.id.LoginSignupSignupButton;
		public static final int LoginForgetPasswordEmailEditText = R.id.LoginForgetPasswordEmailEditText;
		public static final int LoginForgetPasswordLinearLayout = R.id.LoginForgetPasswordLinearLayout;
		public static final int LoginForgetPasswordResetButton = R.id.LoginForgetPasswordResetButton;
		public static final int LoginModifyPasswordEmailEditText = R.id.LoginModifyPasswordEmailEditText;
		public static final int LoginModifyPasswordLinearLayout = R.id.LoginModifyPasswordLinearLayout;
		public static final int LoginModifyPasswordPasswordEditText = R.id.LoginModifyPasswordPasswordEditText;
		public static final int LoginModifyPasswordNewPasswordEditText = R.id.LoginModifyPasswordNewPasswordEditText;
		public static final int LoginModifyPasswordConfirmPasswordEditText = R.id.LoginModifyPasswordConfirmPasswordEditText;
		public static final int LoginModifyPasswordModifyButton = R.id.LoginModifyPasswordModifyButton;
		public static final int FunctionViewLeftLinearLayout = R.id.FunctionViewLeftLinearLayout;
		public static final int FunctionViewCenterLinearLayout = R.id.FunctionViewCenterLinearLayout;
		public static final int FunctionViewRightLinearLayout = R.id.FunctionViewRightLinearLayout;
		public static final int FunctionViewItemImageView = R.id.FunctionViewItemImageView;
		public static final int FunctionViewItemTextView = R.id.FunctionViewItemTextView;
		public static final int MenuItemImageView = R.id.MenuItemImageView;
		public static final int MenuItemTextView = R.id.MenuItemTextView;
		public static final int MenuItemUnderlineLinearLayout = R.id.MenuItemUnderlineLinearLayout;
		public static final int InputDialogLinearLayout = R.id.InputDialogLinearLayout;
		public static final int InputDialogItemIconImageView = R.id.InputDialogItemIconImageView;
		public static final int InputDialogItemTitleTextView = R.id.InputDialogItemTitleTextView;
		public static final int InputDialogItemDescriptionTextView = R.id.InputDialogItemDescriptionTextView;
		public static final int InputDialogItemEditText = R.id.InputDialogItemEditText;
		/**
		 * After setting activity_photo_edit as content, ActivityPhotoEdit looks up
		 * PhotoEditFunctionLinearLayout as a LinearLayout for its function bar and passes
		 * PhotoEditLinearLayout to the editor.
		 */
		public static final int PhotoEditLinearLayout = R.id.PhotoEditLinearLayout;
		public static final int PhotoEditFunctionBaseLinearLayout = R.id.PhotoEditFunctionBaseLinearLayout;
		public static final int PhotoEditPhotoImageView = R.id.PhotoEditPhotoImageView;
		public static final int PhotoEditFunctionLinearLayout = R.id.PhotoEditFunctionLinearLayout;
		/**
		 * ActivityPhotoView casts the view with this id to RelativeLayout, and the next two to
		 * ImageView and TextView, so changing their element types in the layout throws a
		 * ClassCastException when initViews runs.
		 */
		public static final int PhotoViewRelativeLayout = R.id.PhotoViewRelativeLayout;
		public static final int PhotoViewPhotoImageView = R.id.PhotoViewPhotoImageView;
		public static final int PhotoDescriptionTextView = R.id.PhotoDescriptionTextView;
		public static final int TagItemTextView = R.id.TagItemTextView;
		public static final int TagChoiceSelectedTagTextView = R.id.TagChoiceSelectedTagTextView;
		public static final int TagChoiceClearButton = R.id.TagChoiceClearButton;
		public static final int TagChoiceAvalibleTagTextView = R.id.TagChoiceAvalibleTagTextView;
		public static final int TagChoiceOKButton = R.id.TagChoiceOKButton;
		public static final int TagChoiceCancelButton = R.id.TagChoiceCancelButton;
		public static final int TagChoiceNewTagButton = R.id.TagChoiceNewTagButton;
		public static final int TagChoiceNewTagEditText = R.id.TagChoiceNewTagEditText;
		public static final int TagChoiceNewTagLinearLayout = R.id.TagChoiceNewTagLinearLayout;
		public static final int TagChoiceSelectedTagListView = R.id.TagChoiceSelectedTagListView;
		public static final int TagChoiceSelectedTagGridView = R.id.TagChoiceSelectedTagGridView;
		public static final int TagChoiceAvalibleTagListView = R.id.TagChoiceAvalibleTagListView;
		public static final int TagChoiceAvalibleTagFilterEditText = R.id.TagChoiceAvalibleTagFilterEditText;
		public static final int TagChoiceAvalibleTagGridView = R.id.TagChoiceAvalibleTagGridView;
		public static final int TagChoiceItemTextView = R.id.TagChoiceItemTextView;
		public static final int ConfirmDialogListView = R.id.ConfirmDialogListView;
		public static final int ConfirmDialogOptionItemCheckBox = R.id.ConfirmDialogOptionItemCheckBox;
		public static final int ConfirmDialogOptionItemIconImageView = R.id.ConfirmDialogOptionItemIconImageView;
		public static final int ConfirmDialogOptionItemlinearLayout = R.id.ConfirmDialogOptionItemlinearLayout;
		public static final int ConfirmDialogOptionItemDescriptionTextView = R.id.ConfirmDialogOptionItemDescriptionTextView;
		public static final int ConfirmDialogOptionItemTitleTextView = R.id.ConfirmDialogOptionItemTitleTextView;
		public static final int FileChooseCancelButton = R.id.FileChooseCancelButton;
		public static final int FileChooseItemImageView = R.id.FileChooseItemImageView;
		public static final int FileChooseItemTextView = R.id.FileChooseItemTextView;
		public static final int FileChooseLinearLayout = R.id.FileChooseLinearLayout;
		public static final int FileChooseListView = R.id.FileChooseListView;
		public static final int FileChooseOKButton = R.id.FileChooseOKButton;
		public static final int FileChoosePathTextView = R.id.FileChoosePathTextView;
	}

	/**
	 * Drawable ids. They are plain ints, so they can be stored and replaced at run time, as
	 * ActivityPhotoEdit does with its icon array.
	 */
	public static final class DrawableIds
	{
		public static final int icon = R.drawable.icon;
		public static final int background = R.drawable.background;
		public static final int menu_selected = R.drawable.menu_selected;
		public static final int menu_unselect = R.drawable.menu_unselect;
		public static final int style_button_background_gray = R.drawable.style_button_background_gray;
		public static final int style_button_background_blue = R.drawable.style_button_background_blue;
		public static final int style_button_text_red = R.drawable.style_button_text_red;
		public static final int style_button_text_white = R.drawable.style_button_text_white;
		public static final int style_button_text = R.drawable.style_button_text;
		public static final int style_button_background = R.drawable.style_button_background;
		public static final int background_button_red = R.drawable.background_button_red;
		public static final int background_button_green = R.drawable.background_button_green;
		public static final int background_button_blue = R.drawable.background_button_blue;
		public static final int background_button_lightblue = R.drawable.background_button_lightblue;
		public static final int background_button_gray = R.drawable.background_button_gray;
		public static final int background_function = R.drawable.background_function;
		public static final int background_function_transparent = R.drawable.background_function_transparent;
		public static final int background_dark_gray = R.drawable.background_dark_gray;
		public static final int background_gray = R.drawable.background_gray;
		public static final int background_white = R.drawable.background_white;
		public static final int background_photo = R.drawable.background_photo;
		public static final int background_black = R.drawable.background_black;
		public static final int background_black_full = R.drawable.background_black_full;
		public static final int background_input = R.drawable.background_input;
		public static final int background_input_requirement = R.drawable.background_input_requirement;
		public static final int background_choice_item = R.drawable.background_choice_item;
		public static final int background_tag_item_selected = R.drawable.background_tag_item_selected;
		public static final int background_tag_item_unselect = R.drawable.background_tag_item_unselect;
		public static final int choice_dialog_item_order = R.drawable.choice_dialog_item_order;
		public static final int border_gray = R.drawable.border_gray;
		public static final int border_order = R.drawable.border_order;
		public static final int folder = R.drawable.folder;
		public static final int search = R.drawable.search;
		/**
		 * picture_bg_256 is the placeholder ActivityPhotoView shows while it has no decoded photo.
		 */
		public static final int picture_bg_256 = R.drawable.picture_bg_256;
		/**
		 * The icons from picture_48 through delete_48, together with back_48 and ok_green_48, are
		 * the default function bar icons of ActivityPhotoEdit. That class copies them into a
		 * static array when it loads, and callers can replace them by position with the IconIndex
		 * and IconRes extras.
		 */
		public static final int picture_48 = R.drawable.picture_48;
		public static final int camera_48 = R.drawable.camera_48;
		public static final int ok_green_48 = R.drawable.ok_green_48;
		public static final int back_48 = R.drawable.back_48;
		public static final int rotate_left_48 = R.drawable.rotate_left_48;
		public static final int rotate_right_48 = R.drawable.rotate_right_48;
		public static final int delete_48 = R.drawable.delete_48;
	}

	/**
	 * Layout ids, each naming one layout resource; setContentView and LayoutInflater take them to
	 * build a view tree.
	 */
	public static final class LayoutIds
	{
		public static final int choice_dialog = R.layout.choice_dialog;
		public static final int choice_dialog_item = R.layout.choice_dialog_item;
		public static final int confirm_dialog = R.layout.confirm_dialog;
		public static final int menu_item = R.layout.menu_item;
		public static final int input_dialog = R.layout.input_dialog;
		public static final int input_dialog_item = R.layout.input_dialog_item;
		public static final int login_view = R.layout.login_view;
		public static final int function_view_item = R.layout.function_view_item;
		public static final int function_horizontal_fill_parent_view = R.layout.function_horizontal_fill_parent_view;
		public static final int function_vertical_fill_parent_view = R.layout.function_vertical_fill_parent_view;
		public static final int function_horizontal_wrap_content_view = R.layout.function_horizontal_wrap_content_view;
		public static final int function_vertical_wrap_content_view = R.layout.function_vertical_wrap_content_view;
		public static final int confirm_dialog_option_item = R.layout.confirm_dialog_option_item;
		public static final int file_choose = R.layout.file_choose;
		public static final int file_choose_item = R.layout.file_choose_item;
		public static final int tag_choice = R.layout.tag_choice;
		public static final int tag_choice_item = R.layout.tag_choice_item;
		public static final int tag_item = R.layout.tag_item;
		/**
		 * activity_photo_view and activity_photo_edit are the content layouts of the two photo
		 * activities; each must contain the view ids that its activity looks up.
		 */
		public static final int activity_photo_view = R.layout.activity_photo_view;
		public static final int activity_photo_edit = R.layout.activity_photo_edit;
		public static final int photo_edit_view = R.layout.photo_edit_view;
	}
}
