/*
 * Describes one incident as sent to clients: its type, status, location, the mails announcing it,
 * and flags for training, reliability and navigation. valid() requires an id, a type, a status, a
 * last-modified date and at least one mail; the address, coordinates and parsed address strings
 * are optional. The four deprecated static factories build fixed fire incidents for tests. Their
 * timestamps are offset a few seconds apart, and each factory checks its own result with valid(),
 * throwing IllegalStateException if a required field was left unset.
 */
package jp.fentaria.firecorps.model.incident;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.Model;

public class IncidentModel extends Model {

    public String uniqueId; // 事件id
    public IncidentType type; // 種類
    public IncidentStatus status; // 状態
    public MapCodeModel address; // 場所
    public String parsedAddress;
    public String pureParsedAddress;
    public String member;
    public Date modified; // 最終更新時間

    public String answermember;
    public boolean distribution; //出動しましたか
    public List<MailModel> mails = new ArrayList<MailModel>(); // メール内容一覧
    public boolean training = false;
    /**
     * Boxed Doubles, so a missing coordinate stays null instead of reading as 0.0.
     */
    public Double lat = null;
    public Double lng = null;
    public boolean reliability = false;

    public boolean navi = false; //ナビ付け

    @Override
    public boolean valid() {

        // mails must be non-null and non-empty, but the individual MailModel entries are not
        // validated here.
        if (isEmpty(uniqueId)
                || type == null
                || status == null
                || mails == null || mails.isEmpty()
                || modified == null
                ) {
            return false;
        }

        return true;
    }

    /** テスト用 */
    @Deprecated
    public static IncidentModel getFireIncidentNow() {
        IncidentModel model = new IncidentModel();
        model.uniqueId = "id_test_kasai";
        model.type = IncidentType.Fire;
        model.status = IncidentStatus.UNSOLVED;
        model.modified = new Date();
        model.address = MapCodeModel.getOumeCode();
        model.parsedAddress = "見本町1丁目1番地";

        MailModel mail = new MailModel();
        mail.title = "【火災発生のお知らせ】";
        mail.message = "ただ今市内に発生した火災は、見本町1丁目1番地付近の建物火災です。";
        mail.date = new Date();
        model.mails.add(mail);

        // Self-check; if a required assignment is dropped from this factory, it fails fast instead
        // of returning an invalid model.
        if (!model.valid()) {
            throw new  IllegalStateException();
        }
        return model;
    }

    /** テスト用 */
    @Deprecated
    public static IncidentModel getFireIncidentFinished() {
        IncidentModel model = new IncidentModel();
        model.uniqueId = "id_test_kasai2";
        model.type = IncidentType.Fire;
        model.status = IncidentStatus.FINISHED;
        // Offsets from now are 10 s here, 20 s in the mistake sample and 30 s in the training
        // sample, so samples built together order that way by modified.
        model.modified = new Date(System.currentTimeMillis() + 10 * 1000);
        model.address = MapCodeModel.getOumeCode();
        model.parsedAddress = "見本町1丁目1番地";

        MailModel mail = new MailModel();
        mail.title = "【火災発生のお知らせ】";
        mail.message = "ただ今市内に発生した火災は、見本町1丁目1番地付近の建物火災です。";
        mail.date = new Date(System.currentTimeMillis() + 10 * 1000);
        model.mails.add(mail);

        mail = new MailModel();
        mail.title = "【鎮火のお知らせ】";
        mail.message = "火災は無事に鎮火しました";
        // Dated one hour ahead (1 * 60 * 60 * 1000 = 3 600 000 ms), which is later than this
        // model's own modified time of now plus 10 s.
        mail.date = new Date(System.currentTimeMillis() + 1 * 60 * 60 * 1000);
        model.mails.add(mail);

        if (!model.valid()) {
            throw new  IllegalStateException();
        }
        return model;
    }

    /** テスト用 */
    @Deprecated
    public static IncidentModel getFireIncidentMistake() {
        IncidentModel model = new IncidentModel();
        model.uniqueId = "id_test_kasai3";
        model.type = IncidentType.Fire;
        model.status = IncidentStatus.MISTAKE;
        model.modified = new Date(System.currentTimeMillis() + 20 * 1000);
        // parsedAddress stays null in this sample, which valid() allows.
        model.address = MapCodeModel.getOumeCode();

        MailModel mail = new MailModel();
        mail.title = "【火災誤報のお知らせ】";
        mail.message = "先ほど火災発生のお知らせをいたしましたが、火災ではありませんでした。";
        mail.date = new Date(System.currentTimeMillis() + 20 * 1000);
        model.mails.add(mail);

        if (!model.valid()) {
            throw new  IllegalStateException();
        }
        return model;
    }

    /** テスト用 */
    @Deprecated
    public static IncidentModel getFireTraining() {
        IncidentModel model = new IncidentModel();
        model.uniqueId = "id_test_kasai_tr0";
        // Marks this sample as training; the other samples keep the default false.
        model.training = true;
        model.type = IncidentType.Fire;
        model.status = IncidentStatus.UNSOLVED;
        model.modified = new Date(System.currentTimeMillis() + 30 * 1000);
        model.address = MapCodeModel.getOumeCode();
        model.parsedAddress = "見本町1丁目1番地";

        MailModel mail = new MailModel();
        mail.title = "【訓練 - 火災発生】";
        mail.message = "訓練です。\nただ今市内に発生した火災は、見本町1丁目1番地付近の建物火災です。";
        mail.date = new Date(System.currentTimeMillis() + 30 * 1000);
        model.mails.add(mail);

        if (!model.valid()) {
            throw new  IllegalStateException();
        }
        return model;
    }

}
