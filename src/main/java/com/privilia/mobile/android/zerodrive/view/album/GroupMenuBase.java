/*
 * Base class for views that name a group through an input dialog and show group actions in an
 * ArcMenu. showGroupDialog opens the shared dialog with request code 1. onSubmit hands a non-null
 * first value to the subclass through onTrackNamed and then dismisses the dialog. updateMenu
 * rebuilds a menu from two fixed items, the new-track item and the library-add item, chosen by its
 * two flags.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.privilia.mobile.android.util21.dialog.InputDialog;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.view.BaseStatusView;
import com.privilia.mobile.android.zerodrive.view.arcmenu.ArcMenu;

import java.util.ArrayList;

/**
 * 组菜单的基类
 *
 */
public abstract class GroupMenuBase extends BaseStatusView implements InputDialog.SubmitListener{

   private InputDialog dialog;

   private ArcMenu.ArcMenuItem newTrackItem = new ArcMenu.ArcMenuItem(1,R.drawable.new_track_48dp);

   private ArcMenu.ArcMenuItem libraryAddItem =new ArcMenu.ArcMenuItem(2,R.drawable.ic_library_add_white_48dp);

   public GroupMenuBase(Context context,View view){
       super(context,view);
       this.dialog=new InputDialog(context);
       this.dialog.setSubmitListener(this);
   }

   /**
    * Clearing the earlier inputs leaves the dialog with one text field. The request code is the
    * value onSubmit switches on.
    */
   protected void showDialog(int requestCode,String title,String text,Track tag){
       dialog.clearItems();
       dialog.setCode(requestCode);
       dialog.setTitle(title);
       dialog.addItem(0,null,text,null,InputType.TYPE_CLASS_TEXT);
       dialog.setTag(tag);
       dialog.show();
   }

    @Override
    public void onSubmit(InputDialog dialog, ArrayList<InputDialog.InputResult> results){
        // Only code 1 is handled. Any other code dismisses the dialog with no further action.
        switch (dialog.getCode()){
            case 1:{
                if(results.size()!=0) {
                    String name = results.get(0).getValue();
                    if(name!=null) {
                        onTrackNamed((Track)dialog.getTag(),name);
                        break;
                    }
                }
                //未输入名称时不关闭对话框
                return;
            }
            default:{
                break;
            }
        }
        dialog.dismiss();
    }

    /**
     * This is called for code 1 with the dialog tag, which is null when a group is being created
     * and the existing track when one is being renamed.
     */
    protected abstract void onTrackNamed(Track track,String name);

    @Override
    public void destroy(){

    }

    public void hideMenu(ArcMenu menu){
        menu.setVisibility(View.GONE);
    }

    public void updateMenu(ArcMenu menu,boolean showNew,boolean showAdd){
        ArrayList<ArcMenu.ArcMenuItem> list = new ArrayList<>();
        if(showNew){
            list.add(newTrackItem);
        }
        if(showAdd){
            list.add(libraryAddItem);
        }
        //当前展开
        boolean expanded=menu.isExpanded();
        //要显示的列表数目
        int number=list.size();
        // With one item the menu is collapsed and that item becomes its default. With no items the
        // menu is collapsed and hidden.
        if(number>0){
            menu.resetMenu(expanded);
            menu.setVisibility(View.VISIBLE);
            if(number==1){
                menu.setExpanded(false);
                menu.setDefaultItem(list.get(0));
            }else{
                //弹出多个菜单项的时候，需要保持之前的展开状态
                menu.setDefaultItem(null);
                for(ArcMenu.ArcMenuItem item:list){
                    menu.addItem(item);
                }
            }
        }else{
            //隐藏菜单
            menu.setExpanded(false);
            menu.setVisibility(View.GONE);
        }
    }

    protected void showGroupDialog(Track tag){
        if(tag==null){
            // Create mode starts from an empty string and a null tag. Rename mode prefills the
            // current name and tags the track, which onTrackNamed later receives.
            showDialog(1 , context.getResources().getString(R.string.CreateGroup),"",null);
        }else{
            showDialog(1 , context.getResources().getString(R.string.RenameGroup) , tag.getName() , tag);
        }
    }
}
