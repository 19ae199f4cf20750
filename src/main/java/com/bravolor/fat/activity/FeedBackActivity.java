/*
 * Collects feedback text, an optional contact and at most one picture, then submits them to the
 * cloud service. ShowPhotoSelect offers a gallery or camera pick. onActivityResult stores the
 * chosen file in path and passes it to getSmallImage, which may compress a copy and appends a
 * display path to mDatas just before the trailing "add" sentinel. HorizontalScrollViewAdapter
 * draws mDatas as square tiles, hides the add tile once a picture exists, and its delete button
 * clears path. On submit, onClick uploads the picture first when path is set and only then posts
 * the Suggest record, with a progress dialog open across both steps.
 */
package com.bravolor.fat.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bravolor.fat.R;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.BitmapUtil;
import com.bravolor.fat.utils.DensityUtil;
import com.bravolor.fat.utils.GetPathUtil;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.SystemParamUtil;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.fat.widget.MyHorizontalScrollView;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.Suggest;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.manager.BravolorOssManager;
import org.xutils.common.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    private EditText suggest;
    private EditText contact_way;
    /**
     * Holds the original picked or captured file, not the compressed copy. An empty or null value
     * means no attachment, and onClick uses it to choose between a direct post and uploading the
     * file first.
     */
    private String path;//拍照图片的路径
    private Context context = this;
    private User users;
    /**
     * Holds only the file-name part with a leading slash, such as "/<millis>.jpg", not a full URI.
     * It is set just before the camera starts and read again in onActivityResult to rebuild the
     * full path.
     */
    private String mOutPutFileUri;
    /**
     * Message 11 comes from a tile's delete button. The adapter is rebuilt here after mDatas has
     * shrunk, so the strip redraws outside the click listener that did the removal.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 11) {
                horizontalScrollViewAdapter = new HorizontalScrollViewAdapter();
                horizontal.setAdapter(horizontalScrollViewAdapter);
            }
        }
    };

    private MyHorizontalScrollView horizontal;
    private HorizontalScrollViewAdapter horizontalScrollViewAdapter;
    /**
     * Paths for the thumbnail strip, with the literal "add" as the plus-tile sentinel. Each insert
     * removes the last element, appends the new path, then re-appends "add".
     */
    private List<String> mDatas;

    @Override
    protected void initGetData() {
        // Read once when the screen is set up. Its user id is copied into every Suggest built on
        // submit.
        users = FatConfigManager.getInstance().getCurLoginUser();
        InitView();
    }

    private void InitView() {

        ImageView back_icon = findViewById(R.id.back_icon);
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedBackActivity.this.finish();
            }
        });
        TextView tv_title = findViewById(R.id.title);
        tv_title.setText(getResources().getString(R.string.app_main_my_feedback));
        TextView feedback = findViewById(R.id.title_right);
        feedback.setText(getResources().getString(R.string.submit));
        feedback.setOnClickListener(this);
        suggest = findViewById(R.id.suggest);
        contact_way = findViewById(R.id.contact_way);
        //初始化mDatas
        mDatas = new ArrayList<>();
        // Seeding with only the sentinel makes the first and only tile the plus button, because
        // getView shows that button only when the list size is 1.
        mDatas.add("add");
        horizontal = findViewById(R.id.horizontal);
        horizontalScrollViewAdapter = new HorizontalScrollViewAdapter();//得到适配器
        horizontal.setAdapter(horizontalScrollViewAdapter);//添加到horizontal_layout里面
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right) { // 点击反馈
            String content = suggest.getText().toString();
            // Only the feedback text is required. The contact field is trimmed and sent even when
            // empty.
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(FeedBackActivity.this, getString(R.string.edit_feedback_hint), Toast.LENGTH_SHORT).show();
            } else {
                // The network check runs before anything is built or uploaded. When it fails, only
                // a toast is shown and no dialog is opened.
                if (NetUtil.isNetworks(FeedBackActivity.this)) { // 网络检测
                    Suggest mSuggest = new Suggest();
                    mSuggest.setUserId(users.getUserId());
                    mSuggest.setContent(content);
                    mSuggest.setAppInfo(SystemParamUtil.getVersionName(FeedBackActivity.this));
                    String contactNum = contact_way.getText().toString().trim();
                    mSuggest.setContactWay(contactNum);
                    if(TextUtils.isEmpty(path)){
                        LogUtil.i("没有附件");
                        // The dialog is opened here because uploadSuggest never opens one. The
                        // attachment branch opens its own in uploadSuggestToFile, and both paths
                        // close it in uploadSuggest's callbacks or on upload failure.
                        showDialog(getString(R.string.toast_shuju));
                        uploadSuggest(mSuggest);
                    }else{
                        LogUtil.i("有附件");
                        mSuggest.setImgUrl(path);
                        uploadSuggestToFile(mSuggest);
                    }

                } else {
                    Toast.makeText(FeedBackActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * 先把附件上传到服务器,失败返回空
     *
     * @param suggest
     */
    private void uploadSuggestToFile(Suggest suggest) {
        showDialog(getString(R.string.toast_shuju));
        // The file upload runs on a plain background thread, and every UI step is posted back
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // addFile receives the local path that onClick copied into imgUrl.
                String file = BravolorOssManager.getInstance().addFile(suggest.getImgUrl());
                FeedBackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result from addFile is treated as failure. The dialog closes
                        // and the Suggest record is never posted.
                        if (TextUtils.isEmpty(file)) {
                            closeDialog();
                            Toast.makeText(FeedBackActivity.this, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Replaces the local device path with the value addFile returned, so the
                        // posted record carries that value rather than the phone's file path.
                        suggest.setImgUrl(file);
                        FeedBackActivity.this.uploadSuggest(suggest);
                    }
                });
            }
        }).start();
    }

    private void uploadSuggest(Suggest suggest) {
        BravolorCloudManager.getInstance().reportSugguestInfo(suggest, new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg result) {
                FeedBackActivity.this.closeDialog();
                int code = result.getErrorcode();
                // 0 means success and closes the screen. -1 and -2 show different messages. Any
                // other code only closes the dialog, with no toast.
                if (code == 0) {
                    ToastUtil.showToast(FeedBackActivity.this, getString(R.string.feedback_success), Toast.LENGTH_SHORT);
                    FeedBackActivity.this.finish();
                } else if (code == -1) {
                    Toast.makeText(FeedBackActivity.this, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                } else if (code == -2) {
                    Toast.makeText(FeedBackActivity.this, getString(R.string.feedback_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                FeedBackActivity.this.closeDialog();
                Toast.makeText(FeedBackActivity.this, getString(R.string.feedback_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*
     * 弹窗选择
     */
    public void ShowPhotoSelect() {
        // Builds a bottom-anchored chooser from three code-built text rows instead of an inflated
        // layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.quick_option_dialog);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(5, 5, 5, 5);
        final TextView fromSdcard = new TextView(context);
        fromSdcard.setPadding(10, 15, 10, 15);
        fromSdcard.setText(getResources().getString(R.string.from_sdcard));
        fromSdcard.setClickable(true);
        fromSdcard.setGravity(Gravity.CENTER);
        fromSdcard.setBackgroundResource(R.drawable.blue_bg);
        fromSdcard.setTextSize(20);
        fromSdcard.setTextColor(getResources().getColor(R.color.colorPrimary));

        final TextView fromCamera = new TextView(context);
        fromCamera.setPadding(10, 15, 10, 15);
        fromCamera.setText(getResources().getString(R.string.from_camera));
        fromCamera.setClickable(true);
        fromCamera.setGravity(Gravity.CENTER);
        fromCamera.setBackgroundResource(R.drawable.blue_bg);
        fromCamera.setTextSize(20);
        fromCamera.setTextColor(getResources().getColor(R.color.colorPrimary));

        final TextView cancel = new TextView(context);
        cancel.setPadding(10, 15, 10, 15);
        cancel.setText(getResources().getString(R.string.cancel));
        cancel.setClickable(true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackgroundResource(R.drawable.blue_bg);
        cancel.setTextSize(20);
        cancel.setTextColor(getResources().getColor(R.color.grey));
        // Rows are added camera first, then gallery, then cancel.
        layout.addView(fromCamera);
        layout.addView(fromSdcard);
        layout.addView(cancel);

        // One params object with weight 1 is shared by the two choice rows. Cancel keeps default
        // params.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1f;
        fromSdcard.setLayoutParams(layoutParams);
        fromCamera.setLayoutParams(layoutParams);
        builder.create();
        // show() must run before getWindow() returns the window whose gravity and width are
        // changed below. setContentView then replaces the dialog's default content with the custom
        // layout.
        final AlertDialog alert = builder.show();
        alert.setContentView(layout);
        Window window = alert.getWindow();
        //设置窗口大小和显示位置
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = getWidth(context);//宽 高
        window.setAttributes(params);

        fromSdcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 201 is matched in onActivityResult as the gallery result.
                startActivityForResult(intent, 201);
                alert.dismiss();
            }

        });
        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder must exist before the camera app is told to write into it.
                File fileFolder = new File(Constant.IMAGEPATH);
                if (!fileFolder.exists()) {
                    fileFolder.mkdirs();
                }
                // Keeps the name in a field because the camera result intent carries no data.
                // onActivityResult rebuilds Constant.IMAGEPATH + "/<millis>.jpg" from it.
                mOutPutFileUri = "/" + System.currentTimeMillis() + ".jpg";
                Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), "com.bravolor.fat.fileprovider", new File(fileFolder, mOutPutFileUri)));
                } else {
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileFolder, mOutPutFileUri)));
                }

                // Request code 202 is matched in onActivityResult as the camera result.
                startActivityForResult(intentCamera, 202);
                alert.dismiss();
            }

        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    /**
     * 从相机和相册返回的数据
     *
     * @param requestCode 请求相机程序或者相册程序的要求码
     * @param resultCode  相机程序或者相册程序的返回码，RESULT_OK 表示操作成功，RESULT_CANCELED 表示操作取消
     * @param data        返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imagePath = null;
        switch (requestCode) {
            case 201:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if (data.getData() != null) {
                            Uri selectedImage = data.getData();
                            if (selectedImage.toString().indexOf("file://") != -1) {
                                imagePath = selectedImage.toString().replaceAll("file://", "");
                                this.path = imagePath;
                            } else {
                                // Content URIs are resolved by GetPathUtil, which uses getPath on
                                // API 19 and later and the data-column lookup on older versions.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    imagePath = GetPathUtil.getPath(this, selectedImage);
                                } else {
                                    imagePath = GetPathUtil.getDataColumn(this, selectedImage, null, null);
                                }
                                this.path = imagePath;
                            }
                            getSmallImage(imagePath);
                        }
                    }
                }
                break;
            case 202:
                if (resultCode == RESULT_OK) {
                    // Builds the path from the folder and the stored name, matching the file the
                    // camera was told to write.
                    imagePath = Constant.IMAGEPATH + mOutPutFileUri;
                    this.path = imagePath;
                    LogUtil.i("拍照路径：" + path);
                    getSmallImage(path);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 根据uri获得path
     *
     * @param uri
     * @return
     */
    public String getRealPathFromURI(Uri uri) {
        String path = "";
        String uriString = uri.toString();
        // Returns the URI path for file URIs and the first row's MediaStore DATA column for
        // content URIs. Any other scheme, or a null cursor, gives an empty string.
        if (uriString.startsWith("file")) {
            return uri.getPath();
        } else if (uriString.startsWith("content")) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = super.managedQuery(uri, proj, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
            }
            return path;
        } else {
            return path;
        }
    }

    /**
     * 生成缩略图
     *
     * @param srcFile
     */
    private void getSmallImage(String srcFile) {
        try {
            File imageFile = new File(srcFile);
            // The file name is reused as the name of the compressed copy.
            String fileName = imageFile.getName();
            Log.e("zk", "srcFileLength=" + imageFile.length());
            // The threshold is 500*1024 = 512000 bytes. A file of exactly 512000 bytes takes the
            // uncompressed branch.
            if (imageFile.length() > 500 * 1024) {
                //如果文件大于500K就进行压缩
                Bitmap bitmap1 = BitmapUtil.getCompressImage(imageFile.getAbsolutePath());
                new AsyncTask<Object, String, Object>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        Toast.makeText(context, getString(R.string.process), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected Object doInBackground(Object... params) {
                        try {
                            // A failed save is only logged. onPostExecute still runs and adds the
                            // list entry for the copy.
                            BitmapUtil.saveImg(bitmap1, fileName);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("zk", "bitmap保存失败");
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Pops the sentinel, appends the new path and pushes the sentinel back.
                        // For example, ["add"] becomes ["<copy>", "add"].
                        mDatas.remove(mDatas.size() - 1);
                        // The strip shows the copy at Constant.IMAGEPATH plus fileName, while path
                        // still holds the original file, which is what submit uploads.
                        mDatas.add(Constant.IMAGEPATH + File.separator + fileName);
                        mDatas.add("add");
                        horizontalScrollViewAdapter = new HorizontalScrollViewAdapter();
                        horizontal.setAdapter(horizontalScrollViewAdapter);
                        Log.i("mDatas", mDatas.toString());
                    }
                }.execute();
            } else {
                // Files at or under the threshold are shown straight from the source path, using
                // the same sentinel pop-and-push as the compressed branch.
                mDatas.remove(mDatas.size() - 1);
                mDatas.add(srcFile);
                mDatas.add("add");
                horizontalScrollViewAdapter = new HorizontalScrollViewAdapter();
                horizontal.setAdapter(horizontalScrollViewAdapter);
                Log.i("mDatas", mDatas.toString());
            }
        } catch (Exception e) {
            // Any exception in this method, such as a bad path, is only logged and leaves mDatas
            // unchanged.
            Log.e("zk", "文件操作异常");
        }
    }

    /*
     * 适配器
     * */
    public class HorizontalScrollViewAdapter extends BaseAdapter {
        private int poi;

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Inflates a new tile only when no recycled view is given, and caches its three child
            // views in the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.certificate, null, false);
                viewHolder.image = convertView.findViewById(R.id.iamge);
                viewHolder.lineart = convertView.findViewById(R.id.lineart);
                viewHolder.btn_del = convertView.findViewById(R.id.btn_del);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The tile frame is a square of a quarter of getWidth(context). For example, 1080
            // gives 270 px.
            ViewGroup.LayoutParams lineargrayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            lineargrayout.width = getWidth(context) / 4;
            lineargrayout.height = getWidth(context) / 4;
            viewHolder.lineart.setLayoutParams(lineargrayout);//设置GridView的布局

            lineargrayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // The picture is 20dp smaller than the frame. For example, 270 px minus 60 px at
            // density 3 gives 210 px.
            lineargrayout.height = lineargrayout.width = getWidth(context) / 4 - DensityUtil.dip2px(mContext, 20);
            // This cast works only because the params were just built as
            // RelativeLayout.LayoutParams.
            RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) lineargrayout;
            margin.setMargins(0, 10, 0, 0);
            viewHolder.image.setLayoutParams(margin);
            viewHolder.image.setTag(position);
            if (mDatas.get(position).equals("add")) {  //把最后一个图设置为加号
                // The plus tile shows only when the sentinel is the sole entry. With ["img",
                // "add"] the size is 2, so it is hidden, which caps the strip at one picture.
                if (mDatas.size() == 1) {
                    viewHolder.image.setVisibility(View.VISIBLE);
                    viewHolder.image.setImageResource(R.drawable.upic);
                    viewHolder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShowPhotoSelect();
                        }
                    });

                } else {
                    viewHolder.image.setVisibility(View.GONE);
                }
            } else {
                File file = new File(mDatas.get(position));
                // The full file is decoded on every bind.
                Bitmap bitmap = BitmapUtil.decodeFile(file);
                Log.i("获取图片", mDatas.get(position));
                viewHolder.image.setImageBitmap(bitmap);
                viewHolder.btn_del.setImageResource(R.drawable.del);
                viewHolder.btn_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing path makes the next submit skip the attachment upload.
                        path = "";
                        Log.i("delete", "mDatas remove" + position);
                        // position is the index captured when this view was bound. The adapter
                        // rebuild is then requested through the handler.
                        mDatas.remove(position);
                        Log.i("mDatas", mDatas.toString());
                        handler.sendEmptyMessage(11);
                    }
                });
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView image;
            RelativeLayout lineart;
            ImageView btn_del;
        }
    }

    @Override
    protected int getContentViewId() {
        // Supplies the layout that BaseActivity inflates for this screen.
        return R.layout.activity_feedback;
    }
}
