/*
 * Lets the user browse folders, starting from external storage or from the file_path extra. The
 * type extra sets one of three modes: 0 picks a file, 1 saves, 2 picks a folder. onCreate reads
 * the extras into fields and builds the adapter over the files list. onResume then calls
 * refreshFileList, which refills that same list from currentDir and notifies the adapter. In modes
 * 1 and 2 only folders are listed and a new-folder menu item appears; mode 1 also shows a file
 * name box, and mode 2 shows an OK button labelled with the current folder.
 */
package com.gallalio.android.common.filedialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class FileChoiceActivity extends SherlockActivity {
    protected File currentDir;
    /**
     * Rows shown by the adapter; a null element stands for the parent folder.
     */
    protected ArrayList<File>files;
    protected FileListAdapter adapter;
    /**
     * Extensions handed to FileFilterImpl. The array is empty unless the accepted_file_extensions
     * extra is given.
     */
    protected String[] acceptedExtensions ;

    private ListView listView;
    private Button okButton;
    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Any value other than 0 lists only folders and shows the new-folder item, but only 1 and 2
     * show the save box or the OK button.
     */
    int type = 0;
    protected boolean showHiddenFiles = false;

    // 0 : 只能选择文件
    // 1 : 保存
    // 2 : 只能选择文件夹


    private int getFileIcon(String filename) {
       // Patterns are tried in order and the first match wins, so raw, which is listed for both
       // audio and images, gets the audio icon. (?si) makes the match case-insensitive. matches
       // must cover the whole name, and .+ needs at least one character before the dot, so a name
       // such as .mp3 gets the unknown icon.
       if(filename.matches("(?si).+\\.(mp[2-3]+|wav|aiff|au|m4a|ogg|raw|flac|mid|amr|aac|alac|atrac|awb|m4p|mmf|mpc|ra|rm|tta|vox|wma)")) // 音频
           return Drawables.ic_file_audio;
        if(filename.matches("(?si).+\\.(mp[4]+|flv|wmv|webm|m4v|3gp|mkv|mov|mpe?g|rmv?|ogv)")) //视频
           return Drawables.ic_file_video;
        if(filename.matches("(?si).+\\.(gif|jpe?g|png|tiff?|wmf|emf|jfif|exif|raw|bmp|ppm|pgm|pbm|pnm|webp|riff|tga|ilbm|img|pcx|ecw|sid|cd5|fits|pgf|xcf|svg|pns|jps|icon?|jp2|mng|xpm|djvu)")) //图片
           return Drawables.ic_file_image;
        if(filename.matches("(?si).+\\.(zip|7z|lz?|[jrt]ar|gz|gzip|bzip|xz|cab|sfx|z|iso|bz?|rz|s7z|apk|dmg)")) // 压缩文件
            return Drawables.ic_file_compressed;
        if(filename.matches("(?si).+\\.(txt|html?|json|csv|java|pas|asp|nfo|php.+|c|cpp|conf|bat|bas|python|js|javascript|scala|xml|kml|css|ps|xslt?|tpl|tsv|bash|cmd|pl|pm|ps1|ps1xml|psc1|psd1|psm1|py|pyc|pyo|r|rc|rb|sdl|sh|tcl|vbs|xpl|ada|adb|ads|clj|cls|cob|cbl|cxx|cs|csproj|d|e|el|go|h|hpp|hxx|l|m)")) // 文本
            return Drawables.ic_file_text;

        return Drawables.ic_file_unknow;
    }

    public static String formatDate(long date)  {
       Calendar c = Calendar.getInstance();
       c.setTimeInMillis(date);
       // Formats the date in the default locale's date style; the time of day is dropped.
       return DateFormat.getDateInstance().format(c.getTime());
    }

    public static String formatSize(long filesize)
    {
      NumberFormat format = NumberFormat.getNumberInstance();
      format.setMaximumFractionDigits(1);
      // Thresholds are strict and at most one fraction digit is shown, in the locale's number
      // format. For example, 1536 bytes gives 1.5KB, while exactly 1024 bytes gives 1024B.
      if ( filesize > 1024*1024*1024 )
      {
        filesize *= 1.0f ;
        return format.format(filesize/(1024*1024*1024f )) + "GB" ;
      }else if ( filesize > 1024*1024 )
      {
        filesize *= 1.0f ;
        return format.format( filesize/(1024*1024f)) + "MB" ;
      }else if ( filesize > 1024 )
      {
        filesize *= 1.0f ;
        return format.format( filesize/1024f) + "KB" ;
      }else
      {
        return Long.toString(filesize)+"B";
      }

    }
    protected void refreshFileList( ) {
        files.clear( );
        getSupportActionBar( ).setSubtitle(currentDir.getPath( ));

        if(okButton!=null) {
            // okButton exists only in mode 2. String.format puts the current folder's name into
            // the choice string.
            okButton.setText(String.format(getString( Strings.choice ),currentDir.getName( ) ) );
        }


        // The parent row is added only below the filesystem root. It is added before sorting, so
        // FileComparator receives the null row too.
        if(currentDir.getParentFile( )!=null)
            files.add(null); // ".."
        // listFiles returns null when currentDir is not a directory or cannot be read. In that
        // case the list keeps only the parent row.
        File[ ] array = currentDir.listFiles(new FileFilterImpl(this,acceptedExtensions));
        if(array!=null && array.length>0) {

           for(File f:array)
            {
               // Hidden entries are skipped unless showHiddenFiles is set. Outside mode 0 only
               // folders pass, and unreadable entries are dropped in every mode.
               if ( ( !f.isHidden( ) || showHiddenFiles) && (  type == 0 || f.isDirectory( ) ) ) {
                   if ( f.canRead( ) )
                   files.add(f);
               }

            }


            Collections.sort(files,new FileComparator( this ));




        }

        // Runs even when nothing was listed, so old rows disappear from the view.
        adapter.notifyDataSetChanged( );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( Layouts.file_listview );
        getSupportActionBar( ).setDisplayHomeAsUpEnabled( true );
        getSupportActionBar( ).setTitle(Strings.choice_file);
        getSupportActionBar( ).setSubtitle(rootPath);


        listView = (ListView)findViewById( Ids.listViewFile );
        currentDir = new File( rootPath );
        files = new ArrayList<File>( );
        adapter = new FileListAdapter( this,this,files ) ;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener( this ));

        acceptedExtensions = new String[0] ;

        if ( getIntent( ).hasExtra( "file_path" ) )
        {
            // Only the start folder changes here. The list is filled later, in onResume, so every
            // extra read below already applies to the first listing.
            currentDir = new File(  getIntent( ).getStringExtra("file_path") );
        }
        if ( getIntent( ).hasExtra( "show_hidden_files" ) )
        {
            showHiddenFiles = getIntent( ).getBooleanExtra( "show_hidden_files",false );
        }
        if ( getIntent( ).hasExtra( "accepted_file_extensions" ) )
        {
            ArrayList<String> allowed_extensions = getIntent( ).getStringArrayListExtra( "accepted_file_extensions" );
            acceptedExtensions = new String[allowed_extensions.size( )];
            acceptedExtensions = allowed_extensions.toArray(acceptedExtensions);

        }
        if ( getIntent( ).hasExtra( "type" ) ) {
            type = getIntent( ).getIntExtra( "type", 0 );
        }
        if ( type == 1 ) {
            getSupportActionBar( ).setTitle(Strings.save);
            // 保存
            LinearLayout save_layout = (LinearLayout)findViewById( Ids.func_save_as );
            save_layout.setVisibility( View.VISIBLE );
            EditText filename_edit = (EditText) findViewById( Ids.editText_filename );
            // The default name is the current local time as 14 digits: year, month, day, hour,
            // minute and second.
            filename_edit.setText( new SimpleDateFormat( "yyyyMMddHHmmss" ).format( new Date( ) ) );
            Button save_button = (Button) findViewById( Ids.button_save );

            save_button.setOnClickListener( new SaveClickListener( this,filename_edit ));

        }   else if ( type == 2 ) {
            okButton = (Button) findViewById( Ids.button_ok );

            okButton.setVisibility( View.VISIBLE );
            okButton.setOnClickListener( new OkClickListener( this ) );
        }


        // Applies the caller's screen brightness to this window only. If the extra is not a float,
        // the window's current value is kept.
        if ( getIntent( ).hasExtra("brightness") ) {
                 WindowManager.LayoutParams lp = getWindow( ).getAttributes( );
                 lp.screenBrightness = getIntent( ).getFloatExtra("brightness", lp.screenBrightness);
                 getWindow( ).setAttributes( lp );

         }

         // A title extra overrides the title chosen by mode above.
         if ( getIntent( ).hasExtra("title") )
             getSupportActionBar( ).setTitle( getIntent( ).getStringExtra("title") );


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The new-folder item is offered only outside mode 0.
        if ( type != 0 )
         getSupportMenuInflater( ).inflate( Menus.menu_new, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        if ( menuItem.getItemId( ) == android.R.id.home )
        {
                finish( );
        }
        else if ( menuItem.getItemId( ) == Ids.item_newfolder )
        {
               final EditText editText =  new EditText( this );
               // On OK, the typed name goes to NewFolderClickListener; Cancel only closes the
               // dialog.
               new AlertDialog.Builder( this ).setTitle( Strings.new_folder ).setView( editText ).setPositiveButton( android.R.string.ok, new NewFolderClickListener( this,editText ) ) .setNegativeButton(android.R.string.cancel, null).create( ).show();
        }
        else
        {
               // Items not handled here return false, so other handlers may take them.
               result = false ;
        }
        return result ;

    }

    @Override
    protected void onResume() {
        // Refreshes on every resume, so changes made while the screen was away show up.
        refreshFileList( );
        super.onResume();
    }
}
