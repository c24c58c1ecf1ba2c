package jp.draviria.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * KiWi.Plant APIへアクセスするKiWi.Plant Web APIラッパークラス<br>
 *
 */
public class Kiwi extends KiwiBase {

	//同期メソッド実行時のステータス（エラー則）
	/**正常終了*/
	public static final int STATUS_SUCCESS = 0;
	/**セッションのタイムアウト*/
	public static final int STATUS_TIMEOUT = 1;
	/**セッション開始失敗*/
	public static final int STATUS_NOSESSION = 2;
	/**サーバ側でのエラー*/
	public static final int STATUS_ERROR = 3;
	/**キーのみのレスポンス(JSONでない)*/
	public static final int STATUS_NOJSON = 4;
	/**メンテ中*/
	public static final int STATUS_MAINTENANCE = 5;
	/**通信失敗（電波状況の悪化や電源OFF等）*/
	public static final int STATUS_NOCONNECTION = 6;
	/**パラメータエラー*/
	public static final int STATUS_PARAMETER_ERROR = 7;
	/**API実行権限がない*/
	public static final int STATUS_UNAUTHORIZED = 401;
	/**該当データが存在しない*/
	public static final int STATUS_NOT_FOUND = 404;
	/**APIの権限がない（コンシューマーキー等が未認証）*/
	public static final int STATUS_FORBIDDEN = 403;

	//ユーザ状態
	/**無効なユーザ*/
	public static final int USER_INVALID = 20;
	/**本会員*/
	public static final int USER_JOINED = 21;
	/**外部パートナー*/
	public static final int USER_EXTERNAL = 22;
	/**お試し会員*/
	public static final int USER_TRIAL = 23;
	/**アライアンス会員*/
	public static final int USER_ALLIANCE = 24;

	//ブラウザ実行後のリザルトコード
	/**実行結果：ログイン成功、前回と同じユーザ属性*/
	public static final int BROWSER_RESULT_LOGIN_OK = 1;
	/**実行結果：ログイン失敗*/
	public static final int BROWSER_RESULT_LOGIN_NG = 2;
	/**実行結果：ログイン成功、前回と違うユーザ属性*/
	public static final int BROWSER_RESULT_LOGIN_OK_USERTYPE_CHANGED = 4;
	/**実行結果：ログインせずに、ブラウザを閉じた*/
	public static final int BROWSER_RESULT_CLOSE = 3;

	// 端末登録(status)
	/**すでに登録されている*/
	public static final int APP_HAS_UUID = 10;
	/**登録されていない*/
	public static final int APP_NO_UUID = 11;
	// MM(status)
	public static final int APP_NO_CONNECTION = 12;

	/**
	 * The browser status codes take 31 to 36, above the device codes (10 to 12) and the user types
	 * (20 to 24). The status codes (0 to 7) and the browser results (1 to 4) already share values,
	 * so only the context they arrive in tells those two groups apart.
	 */
	public static final int BROWSER_STATUS_ON_PAGE_STARTED = 31;
	public static final int BROWSER_STATUS_ON_PAGE_FINISHED = 32;
	public static final int BROWSER_STATUS_ON_RECEIVED_ERROR = 33;
	public static final int BROWSER_STATUS_BILLING_REQUESTED = 34;
	public static final int BROWSER_STATUS_LOAD_TIMEOUT = 35;
	public static final int BROWSER_STATUS_CLOSING = 36;

	/** ギャラリーからの画像のリクエストコード */
	public static final int INTENT_REQUEST_CODE_IMAGE_UPLODE = 100;
	/** カメラ撮影からの画像のリクエストコード */
	public static final int INTENT_REQUEST_CODE_IMAGE_CAPTURE = 101;
	
	/** KiwiApp課金状態キー */
	public static final String KIWIAPP_BUNDLE_PURCHASE_STATE = "jp.draviria.android.kiwiapp.purchase_state";

	/**
	 * KiWiプラットフォームから割り当てられたアプリID
	 * @return アプリID
	 */
	public static String getAppId() {
		// These static accessors only forward to KiwiBase, so whatever configuration KiwiBase
		// holds is returned unchanged.
		return KiwiBase.getAppId();
	}

	/**
	 * ファイルダウンロード、ファイルキャッシュなどに使用するアプリケーション専用「ファイルディレクトリ」パス
	 * @return android.content.Context#getFilesDir()
	 */
	public static String getAppDir() {
		// The doc points to Context#getFilesDir(), which is private to the app and is removed with
		// it on uninstall.
		return KiwiBase.getAppDir();
	}

	/**
	 * KiWi.Plant Web APIへアクセスするためのコンシューマーキー
	 * @return コンシューマーキー
	 */
	public static String getConsumerKey(){
		return KiwiBase.getConsumerKey();
	}

	/**
	 * KiWi.Plant Web APIへアクセスするためのコンシューマーシークレット
	 * @return コンシューマーシークレット
	 */
	public static String getConsumerSecret(){
		return KiwiBase.getConsumerSecret();
	}
	
	/**
	 * 実行環境
	 * @return 実行環境
	 */
	public static String getReleaseEnv() {
		return KiwiBase.getReleaseEnv();
	}
	
	/**
	 * oAuth認証用のドメインを強制的にSSLにするかどうか
	 * @return 強制SSLにするかどうか
	 */
	public static boolean isForcingAuthDomainForSSL() {
		return KiwiBase.isForcingAuthDomainForSSL();
	}

	/**
	 * カスタムログ出力
	 * @return カスタムログ
	 */
	public static String logLabel() {
		return KiwiBase.logLabel(5);
	}

	/**
	 * ログインURL
	 * @return ログインURL
	 */
	@Deprecated
	public static String getLoginURL() {
		return KiwiBase.getLoginURL();
	}

	/**
	 * コンストラクタ
	 * @param _context KiWiPlatformと同じコンテキスト
	 */
	public Kiwi(Context _context) {
		// The Context goes straight to KiwiBase. The doc asks for the same Context that was given
		// to KiWiPlatform.
		super(_context);
	}

	/**
	 * ユーザタイプの取得
	 * @return ユーザタイプ（USER_INVALID,USER_JOINED, USER_EXTERNAL,USER_TRIAL,USER_ALLIANCE）
	 */
	public int getUserType() {
		// Per the doc, this returns one of the USER_* codes. Every wrapper in this class passes
		// null for the last two KiwiBase arguments, and none of them lets the caller supply those
		// two values.
		return super.getUserType(null, null);
	}

	/**
	 * 保存された現在のユーザタイプを返却
	 * @return -1の場合は無効
	 */
	public int getCurrentUserType() {
		String userType = super.getUserTypeSaved();
		// -1 is the marker for no saved type. It matches none of the USER_* codes (20 to 24).
		int result = -1;
		if (userType != null) {
			// The result is -1 only when nothing has been saved. A saved value that is not a
			// decimal integer makes Integer.parseInt throw NumberFormatException rather than
			// return -1.
			result = Integer.parseInt(userType);
		}
		return result;
	}

	/**
	 * ユーザタイプの取得 (非同期版)
	 * @param handler 非同期処理した際にコールバックするハンドラ。ログインが必要ない場合には null を指定
	 */
	public void getUserType(Handler handler){
		// This overload delivers the result to handler instead of returning it.
		super.getUserType(handler,null,null);
	}

	/**
	 * loginURLの有無でチェック
	 * @param handler 非同期処理した際にコールバックするハンドラ。ログインが必要ない場合には null を指定
	 */
	public void isLogin(Handler handler){
		super.isLogin(handler, null,null);
	}

	/**
	 * セッション開始 <br>
	 * ユーザ属性（無効）で呼び出した場合は、trueを返却します。<br>
	 * 失敗した場合にはfalseを返却します。
	 * @param userType ユーザ属性
	 * @return 成功した場合 true。失敗した場合 false。
	 */
	@Deprecated
	public boolean startSession(int userType){
		// Both startSession overloads that take a user type are deprecated. startSession(Handler)
		// takes none.
		return super.startSession(userType,null,null);
	}

	/**
	 * セッション開始 <br>
	 * ユーザ属性（無効）で呼び出した場合は、trueを返却します。<br>
	 * 失敗した場合にはfalseを返却します。
	 * @param handler 非同期処理時に結果を受け取ります。handler.sendEmptyMessage()を呼び出します。成功時にはKiwi.STATUS_SUCCESS、失敗時には {@link Kiwi#STATUS_NOSESSION} を返却します。
	 * @param userType ユーザ属性
	 */
	@Deprecated
	public void startSession(Handler handler,int userType){
		super.startSession(handler,userType,null,null);
	}
	
	/**
	 * セッション開始 <br>
	 * 既にログイン済みの場合は何もしません、trueを返却します。
	 * @param handler 非同期処理した際にコールバックするハンドラ。ログインが必要ない場合には null を指定
	 */
	public void startSession(Handler handler){
		super.startSession(handler,null,null);
	}

	/**
	 * ログインしていなければログイン開始<br>
	 * ログインしていればハンドラが呼ばれるだけ<br>
	 * @param handler 非同期処理した際にコールバックするハンドラ。ログインが必要ない場合には null を指定
	 */
	public void startSessionIfLogout(Handler handler) {
		super.startSessionIfLogout(handler,null,null);
	}
	
	/**
	 * ログイン認証登録開始
	 * @param handler 非同期処理した際にコールバックするハンドラ。ログインが必要ない場合には null を指定
	 * @param _name ログインユーザ名(ユーザのメールアドレス)
	 * @param _passwd ログインパスワード
	 */
	public void auth(Handler handler,String _name, String _passwd){
		// Name and password go to KiwiBase exactly as given. This wrapper neither checks nor trims
		// them.
		super.auth(handler,_name, _passwd, null, null);
	}

	/**
	 * トライアルユーザ登録
	 * @param handler 非同期処理した際にコールバックするハンドラ。ログインが必要ない場合には null を指定
	 * @param _nickname ユーザ名
	 */
	public void authTrial(Handler handler, String _nickname){
		super.authTrial(handler, _nickname,null,null);
	}

	/**
	 * 端末登録
	 * @param notificationIcon      通知アイコンのリソースID
	 * @param contentIntent		    通知押下時の遷移先intent
	 * @param handler               レスポンス取得のハンドラ
	 */
	@Override
	public void registDevice(int notificationIcon, Intent contentIntent, Handler handler) {
		// This override only re-exposes the call on Kiwi with identical arguments. The behaviour
		// is KiwiBase's.
		super.registDevice(notificationIcon, contentIntent, handler);
	}

	/**
	 * レコメンド通知申請を解除 <br>
	 * 通知バーの通知を消します。
	 */
	public static void clearNotification() {
		KiwiBase.clearNotification();
	}
	
	/**
	 * マイページ情報取得(非同期)
	 * @param handler 非同期処理時に結果を受け取ります。handler.sendEmptyMessage()を呼び出します。
	 */
	public void getMypageInfo(Handler handler) {
		super.getMypageInfo(handler,null,null);
	}

	/**
	 * マイページ情報を取得<br>
	 * locale: Locale言語<br>
	 * country: 国<br>
	 * profile_image: プロファイル画像URL<br>
	 * profile_image_at: プロファイル画像最終更新日時<br>
	 * background_image: バックグランド画像URL<br>
	 * nickname: ニックネーム<br>
	 * background_image_at: バックグランド画像最終更新日時<br>
	 * userType: ユーザタイプ<br>
	 * uuid: ユーザID<br>
	 * class: 会員ランク<br>
	 * rank_expire_at: ランク情報有効期限<br>
	 */
	public void getMypageInfo(){
		// This overload has no handler and no return value, so the caller gets nothing back from
		// it directly. getMypageInfo(Handler) takes a handler for the result.
		super.getMypageInfo(null,null);
	}

	/**
	 * 人を検索(非同期)
	 */
	public void getPeople(Handler handler,String _uuid){
		super.getPeople(handler,_uuid,null,null);
	}

	/**
	 * 人を取得<br>
	 *
	 * uuid: ユーザID<br>
	 * nickname: ニックネーム<br>
	 * profile_image: プロフィール画像<br>
	 * profile_image_at: プロフィール画像更新日時<br>
	 * background_image: 背景画像<br>
	 * background_image_at: 背景画像更新日時<br>
	 * country: 国<br>
	 * locale: 言語<br>
	 */
	public void getPeople(){
		super.getPeople(null,null);
	}
	
	/**
	 * 人の最新情報を取得
	 * @param handler アクセス処理結果ハンドラ
	 * @param appId アプリID
	 * @param limit 取得件数
	 * @param offset 取得開始位置
	 */
	public void getPeopleLatest(Handler handler,String appId, Integer limit, Integer offset) {
		// limit and offset are boxed Integers, so null can reach KiwiBase. What null means there
		// is left to KiwiBase.
		super.getPeopleLatest(handler,appId,limit,offset,null,null);
	}
	
	/**
	 * ニックネームで人を取得
	 * @param handler 非同期処理時実行ハンドラ
	 * @param nickname ニックネーム
	 * @param appId アプリID
	 * @param limit 取得件数
	 * @param offset 取得開始位置
	 */
	public void getPeopleByNickname(Handler handler,String nickname ,String appId, Integer limit, Integer offset) {
		super.getPeopleByNickname(handler, nickname, appId, limit, offset,null,null);
	}
	
	/**
	 * 告知情報一覧を取得
	 * @param handler アクセス非同期処理時実行ハンドラ
	 * @param app_id アプリID
	 * @param flg 有効フラグ
	 * @param page ページ数
	 */
	public void getAlert(Handler handler, String app_id, String flg,String page){
		super.getAlert(handler, app_id, flg, page,null,null);
	}

	/**
	 * 告知情報詳細を取得
	 * @param handler アクセス非同期処理時実行ハンドラ
	 * @param alert_id 告知ID
	 */
	public void getAlertDetail(Handler handler,String alert_id){
		super.getAlertDetail(handler, alert_id,null,null);
	}
	
	/**
	 * お知らせ既読登録
	 * @param handler アクセス処理結果ハンドラ
	 * @param alert_id_list 告知IDリスト
	 */
	public void postAlertReadListRegist(Handler handler, List<String> alert_id_list) {
		super.postAlertReadListRegist(handler, alert_id_list,null,null);
	}
	

	/**
	 * ソーシャルグループのメンバー一覧
	 * @param handler アクセス処理結果ハンドラ
	 * @param group グループタイプ(0:フレンドメンバー1:フレンド申請メンバー2:フレンド申請済みメンバー3:フレンドレコメンドメンバー)
	 * @param status フレンドステータス(0:フレンド1:招待中2:フレンド解除3:招待エラー4:所属リクエスト中)
	 * @param send 送信ステータス
	 * @param appId アプリID
	 * @param page ページ
	 */
	public void getMembers(Handler handler, String group,
			Integer status, Integer send, String appId,
			Integer page) {
		// group is passed as a String, while status and send are Integer and may be null. The doc
		// lists group values 0 to 3 and status values 0 to 4.
		super.getMembers(handler, group, status, send, appId, page,null,null);
	}

	/**
	 * 招待する
	 * @param handler アクセス処理結果ハンドラ
	 * @param group ソーシャルグループ
	 * @param uuid_to 招待先のuuid
	 */
	public void registMembers(Handler handler, String group, String uuid_to) {
		super.registMembers(handler, group, uuid_to,null,null);
	}

	/**
	 * WebAPI 招待を外す
	 * @param handler アクセス処理結果ハンドラ
	 * @param group_id グループID
	 */
	public void deleteMembers(Handler handler, String group_id) {
		super.deleteMembers(handler, group_id,null,null);
	}

	/**
	 * 招待を承認する
	 * @param handler アクセス処理結果ハンドラ
	 * @param group_id ソーシャルグループID
	 * @param approve true:承認する false:拒否する
	 */
	public void approveMembers(Handler handler, String group_id, boolean approve) {
		super.approveMembers(handler, group_id, approve,null,null);
	}
	
	/**
	 * 掲示板の単一ユーザの返信を取得し、結果をHandlerに返す
	 * @param handler アクセス処理結果ハンドラ
	 * @param page ページ
	 */
	public void getBoard(Handler handler,Integer page) {
		super.getBoard(handler, page,null,null);
	}

	/**
	 * ミニメールの受信
	 * @param handler アクセス処理結果ハンドラ
	 * @param page ページ
	 * @param uuid 相手のuuid
	 */
	public void getMinimail(Handler handler, Integer page, String uuid) {
		super.getMinimail(handler, page, uuid,null,null);
	}
	
	/**
	 * 労いコメントの一覧
	 * @param handler アクセス処理結果ハンドラ
	 * @param owner 対象
	 * @param comment_date 取得対象日
	 * @param page ページ
	 * @param comment_id コメントID
	 * @param respect_type 労いタイプ
	 * @param group_type グループタイプ
	 */
	public void respectIndex(Handler handler, String owner, String comment_date,
			Integer page, Integer comment_id, Integer respect_type, Integer group_type) {
		super.respectIndex(handler, owner, comment_date, page, comment_id, respect_type, group_type,null,null);
	}

	/**
	 * 労いの入力ページを取得
	 * @param handler アクセス処理結果ハンドラ
	 * @param owner 対象
	 */
	public void respectInput(Handler handler, String owner) {
		super.respectInput(handler, owner,null,null);
	}

	/**
	 * 労いコメント確認ページ
	 * @param handler アクセス処理結果ハンドラ
	 * @param owner 対象
	 * @param comment コメント本文
	 */
	public void respectConfirm(Handler handler, String owner, String comment) {
		super.respectConfirm(handler, owner, comment,null,null);
	}

	/**
	 * 労いコメント登録
	 * @param handler アクセス処理結果ハンドラ
	 * @param owner 対象
	 * @param comment コメント
	 */
	public void respectRegist(Handler handler, String owner, String comment) {
		super.respectRegist(handler, owner, comment,null,null);
	}

	/**
	 * 労いポイント情報
	 * @param handler アクセス処理結果ハンドラ
	 * @param owner 対象
	 */
	public void respectPointDetail(Handler handler, String owner) {
		super.respectPointDetail(handler, owner,null,null);
	}

	/**
	 * 労いポイント　購入
	 * @param handler アクセス処理結果ハンドラ
	 * @param respectUrl 労いURL
	 */
	public void respectPointBuy(Handler handler, String respectUrl) {
		super.respectPointBuy(handler, respectUrl,null,null);
	}
	
	

	/**
	 * 消費・取得ポイント履歴一覧
	 * @param handler アクセス処理結果ハンドラ
	 * @param owner 対象
	 * @param type 履歴タイプ
	 * @param page ページ
	 * @param history_id 履歴ID
	 */
	public void respectPointHistoryIndex(Handler handler, String owner, Integer type, Integer page, Integer history_id){
		super.respectPointHistoryIndex(handler, owner, type, page, history_id,null,null);
	}

	/**
	 * ポイント履歴詳細
	 * @param handler アクセス処理結果ハンドラ
	 * @param history_id 履歴ID
	 */
	public void respectPointHistoryDetail(Handler handler,Integer history_id) {
		super.respectPointHistoryDetail(handler, history_id,null,null);
	}

	/**
	 * 労いポイントの使用
	 * @param handler アクセス処理結果ハンドラ
	 * @param app_id アプリID
	 * @param owner 対象
	 * @param point ポイント
	 * @param remark 備考
	 * @param token_key トークンキー
	 * @param token トークン
	 */
	public void respectPointUse(Handler handler, Integer app_id, String owner, Integer point, String remark, String token_key, String token) {
		super.respectPointUse(handler, app_id, owner, point, remark, token_key, token,null,null);
	}

	public void getCoin(Handler handler,Integer expire){
		// expire is passed on unchanged, including null.
		super.getCoin(handler, expire,null,null);
	}

	public void postCoin(Handler handler,JSONObject data){
		super.postCoin(handler, data,null,null);
	}


	public void getRanking(Handler handler,Integer ranking_id, Integer type, Integer original_score, String uuid, Integer limit, Integer offset) {
		super.getRanking(handler, ranking_id, type, original_score, uuid, limit, offset,null,null);
	}
	
	/**
	 * オリジナルスコアでのランキングを取得
	 * @param handler アクセス非同期処理時実行ハンドラ
	 * @param original_score オリジナルスコア
	 * @param ranking_id ランキング定義ID
	 */
	public void getRankingOfOriginalScore(Handler handler, Integer original_score, Integer ranking_id) {
		super.getRankingOfOriginalScore(handler, original_score, ranking_id,null,null);
	}
	
	/**
	 * <p>スコア登録をサーバーにPOSTする</p>
	 * @param handler アクセス非同期処理時実行ハンドラ
	 * @param ranking_id ランキングID
	 * @param score スコア
	 */
	public void registScore(Handler handler, int ranking_id, int score) {
		// ranking_id and score are primitive ints, so unlike the boxed arguments elsewhere in this
		// class neither can be null.
		super.registScore(handler, ranking_id , score,null,null);
	}
	/**
	 * スクリーンショットのアップロード
	 */
	protected void registScreenShot(Handler handler,String readScope) {
		// This method is protected, so only subclasses and classes in this package can call it.
		// readScope is forwarded as is.
		super.registScreenShot(handler,readScope,null,null);
	}
	

	/**
	 * <p>ミニメールの送信
	 * @param handler アクセス処理結果ハンドラ
	 * @param uuidTo 送り先のuuid
	 * @param title タイトル
	 * @param body 本文
	 */
	public void registMinimail(Handler handler, String uuidTo,String title,String body)  {
		super.registMinimail(handler, uuidTo, title, body,null,null);
	}
	
	/**
	 * <p>掲示板のコメントの登録
	 * @param handler アクセス処理結果ハンドラ
	 * @param owner 掲示板の持ち主
	 * @param comment コメント本文
	 * @param upFile ファイル
	 */
	public void registBoard(Handler handler, String owner, String comment ,File upFile){
		// upFile is handed to KiwiBase as given. This wrapper does not check that the file exists
		// or is readable.
		super.registBoard(handler, owner, comment, upFile,null,null);
	}


	/**
	 * 自分の最新のアクティビティーを取得
	 * @param handler アクセス処理結果ハンドラ
	 */
	public void getActivity(Handler handler) {
		super.getActivity(handler,null,null);
	}

	/**
	 * アクティビティーの取得
	 * @param handler アクセス処理結果ハンドラ
	 * @param guid guid
	 * @param groupid グループID
	 * @param fields 必要なフィールドをコンマ区切りで指定。指定の無いフィールドは返却されません。
	 * @param activityid アクティビティーID
	 */
	public void getActivity(Handler handler, String guid, String groupid, String fields, String activityid) {
		super.getActivity(handler, guid, groupid, fields, activityid,null,null);
	}
	
	/**
	 * アクティビティーの投稿
	 * @param handler アクセス処理結果ハンドラ
	 * @param data 付加するアクティビティー情報
	 */
	public void postActivity(Handler handler, JSONObject data) {
		super.postActivity(handler, data,null,null);
	}	
	
	/**
	 * アプリ汎用データの取得。
	 * ログインユーザのデータを取得します。
	 * @param handler アクセス処理結果ハンドラ
	 */
	public void getAppData(Handler handler) {
		// This chains through getAppData(Handler, String) with a null key, which in turn reaches
		// getAppDataByUuid.
		this.getAppData(handler, null);
	}

	/**
	 * アプリ汎用データの取得。
	 * ログインユーザのデータを取得します。
	 * @param handler アクセス非同期処理時実行ハンドラ
	 * @param key AppDataにて取得したいキーを表す文字列をコンマ区切りで指定。
	 */
	public void getAppData(Handler handler, String key){
		// The null uuid is what makes this read the logged-in user's data, per the doc above.
		// getAppDataByUuid with a real uuid reads another user's data.
		this.getAppDataByUuid(handler, null, key);
	}

	/**
	 * アプリ汎用データの取得。
	 * ログインユーザ以外を取得をサポートしています。
	 * @param handler アクセス処理結果ハンドラ
	 * @param uuid
	 * @param key AppDataにて取得したいキーを表す文字列をコンマ区切りで指定。
	 */
	public void getAppDataByUuid(Handler handler, String uuid, String key){
		super.getAppDataByUuid(handler, uuid, key,null,null);
	}

	/**
	 * アプリ汎用データの投稿。
	 * @param handler アクセス処理結果ハンドラ
	 * @param data 登録したいデータ
	 */
	public void postAppData(Handler handler, Map<String,String>  data){
		super.postAppData(handler, data,null,null);
	}

	/**
	 * アプリ汎用データの削除。
	 * @param handler アクセス処理結果ハンドラ
	 * @param key 削除したいキーを表す文字列。
	 */
	public void deleteAppData(Handler handler, String key){
		super.deleteAppData(handler, key,null,null);
	}

	/**
	 * グループ一覧を取得
	 * @param handler 非同期処理時に結果を受け取ります。handler.sendEmptyMessage()を呼び出します。
	 * @param guid guid
	 */
	public void getGroups(Handler handler, String guid) {
		super.getGroups(handler, guid,null,null);
	}
	
	/**
	 * ダイレクトメッセージ投稿
	 * @param handler アクセス処理結果ハンドラ
	 * @param data パラメータ
	 */
	public void postMessage(Handler handler, JSONObject data) {
		super.postMessage(handler, data,null,null);
	}
	
	/**
	 * 基本情報入力情報を登録
	 * @param handler アクセス処理結果ハンドラ
	 * @param data パラメータ
	 */
	public void postInspection(Handler handler , JSONObject data){
		super.postInspection(handler, data,null,null);
	}

	/**
	 * 基本情報入力情報を取得
	 * @param handler アクセス処理結果ハンドラ
	 * @param textId テキストID
	 */
	public void getInspection(Handler handler , String textId) {
		super.getInspection(handler, textId,null,null);
	}
	
	/**
	 * 基本情報入力情報を編集
	 * @param handler アクセス処理結果ハンドラ
	 * @param data パラメータ
	 * @param textId テキストID
	 */
	public void updateInspection(Handler handler, JSONObject data, String textId){
		super.updateInspection(handler, data,textId,null,null);
	}
	
	/**
	 * 基本情報入力情報を削除
	 * @param textId テキストID
	 */
	public void deleteInspection(Handler handler, String textId) {
		super.deleteInspection(handler, textId,null,null);
	}
	
	/**
	 * 無視リスト登録
	 * @param handler アクセス処理結果ハンドラ
	 * @param guid guid
	 * @param pid 対象ユーザID
	 */
	public void postIgnorelist(Handler handler, String guid, String pid) {
		super.postIgnorelist(handler, guid, pid,null,null);
	}
	
	/**
	 * 無視リスト取得
	 * @param handler アクセス非同期処理時実行ハンドラ
	 * @param guid guid
	 * @param pid 対象ユーザID
	 * @param count 取得件数
	 * @param startIndex 取得開始位置
	 */
	public void getIgnorelist(Handler handler, String guid, String pid,String count,String startIndex) {
		super.getIgnorelist(handler, guid, pid, count, startIndex,null,null);
	}
	
	/**
	 * 無視リスト削除
	 * @param handler アクセス非同期処理時実行ハンドラ
	 * @param guid guid
	 * @param pid 対象ユーザID
	 */
	public void deleteIgnorelist(Handler handler,String guid, String pid){
		super.deleteIgnorelist(handler, guid, pid,null,null);
	}
	
	/**
	 * 未読チェック停止
	 */
	public static void stopMinimailChecker() {
		KiwiBase.stopMinimailChecker();
	}

	/**
	 * プロキシリクエスト実行
	 * @param handler 実行ハンドラ
	 * @param encodedUrl urlをエンコードして引き渡してください。
	 */
	public void proxyRequest(Handler handler,String encodedUrl){
		// The Handler overload returns nothing. The String overloads below return the result to
		// the caller directly.
		super.proxyRequest(handler, encodedUrl,null,null);
	}
	public String proxyRequest(String encodedUrl){
		return super.proxyRequest(encodedUrl,null,null);
	}

	/**
	 * 
	 * @param encodedUrl urlをエンコードして引き渡してください。
	 * @param entity 最後に設定したいEntity
	 * @return 実行結果
	 */
	public String proxyRequest(String encodedUrl,HttpEntity entity) {
		// entity is forwarded to KiwiBase. Per the doc, it is the entity set last on the request.
		return super.proxyRequest(encodedUrl, entity, null,null);
	}
	
	/**プロフィール情報更新
	 */
	public void updateProfile() {
		super.updateProfile(null,null);
	}

	/**
	 * 画像コメントダイアログを開く
	 * @param activity 現在のアクティビティ
	 * @param handler ダイアログから帰ってきたときに呼ばれるハンドラ
	 * @param owner コメント先
	 * @param imageFile 画像ファイル
	 * @param inSampleSize 画像の縮小率
	 */
	public void openImageCommentDialog(Activity activity,Handler handler,String owner,File imageFile,Integer inSampleSize) {
		// inSampleSize is a boxed Integer and is passed through even when null.
		super.openImageCommentDialog(activity,handler,owner,imageFile,inSampleSize,null,null);
	}

	public void openImageCommentDialog(Activity activity,Handler handler,String owner) {
		// This overload has no image file or sample size. It calls a different KiwiBase overload
		// rather than passing nulls for those arguments.
		super.openImageCommentDialog(activity, handler, owner,null,null);
	}
	
	/**
	 * カスタムログ出力
	 * @param str ログ文字列
	 */
	public static void debug(String str) {
		KiwiBase.debug(str);
	}
	
	/**
	 * カスタムログ出力
	 *
	 * @param str ログ文字列
	 */
	public static void error(String str) {
		// The error overloads without a stack argument all pass a fixed 6. The three-argument form
		// lets the caller choose the value.
		KiwiBase.error(str,null,6);
	}
	
	public static void error(Throwable e) {
		// A null message is passed along with the Throwable.
		KiwiBase.error(null,e,6);
	}
	public static void error(String str, Throwable e) {
		KiwiBase.error(str,e,6);
	}
	public static void error(String str, Throwable e, int stack) {
		KiwiBase.error(str, e, stack);
	}

	/**
	 * クッキー削除 <br>
	 * ユーザのクッキーを削除します。
	 */
	public static void removeAllCookie() {
		KiwiBase.removeAllCookie();
	}

	/**
	 * 認証ダイアログを開く
	 * @param activity アクティビティ
	 */
	public synchronized void openLoginDialog(Activity activity) {
		// synchronized locks this Kiwi instance, so concurrent calls on one instance run one at a
		// time. No other method in this class takes that lock.
		super.openLoginDialog(activity, null,null);
	}

	public Date getDateTime() {
		// This handler-less call returns the Date directly instead of posting it.
		return super.getDateTime(null,null);
	}

	public void getEvent(Handler handler) {
		super.getEvent(handler,null,null);
	}

	public void postAchievement(Handler handler, JSONObject data) {
		super.postAchievement(handler, data,null,null);
	}
	public void getAchievement(Handler handler, String guid,String achievementids ) {
		super.getAchievement(handler, guid, achievementids,null,null);
	}

	public void postPayment(Handler handler, JSONObject data) {
		super.postPayment(handler, data,null,null);
	}
	public void putPayment(Handler handler, String paymentId,String status) {
		super.putPayment(handler, paymentId, status,null,null);
	}

	public void getPayment(Handler handler,String paymentId) {
		super.getPayment(handler,paymentId,null,null);
	}
}
