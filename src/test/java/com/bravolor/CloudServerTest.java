/*
 * Drives the SDK's account, record, member, object-store and firmware managers against the local
 * test server and checks error codes and returned data. Each test starts the server and
 * initialises the SDK, and answer() sends one request and idles until its callback fires. The
 * server and its data last for the whole JVM, so each test uses its own phone number or user id.
 */
package com.bravolor;

import static com.bravolor.TestServer.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.entity.FamilyMember;
import com.bravolor.sdk.entity.FatRecord;
import com.bravolor.sdk.entity.FirmwareInfo;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.manager.BravolorFirmwareManager;
import com.bravolor.sdk.manager.BravolorOssManager;
import com.bravolor.sdk.manager.FatCloudManager;
import com.bravolor.sdk.util.JsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The replacement cloud server and object store, through the SDK's managers.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServerTest {

    private static final int FAT = FatRecord.TYPE.FAT.value();
    private static final int MUSCLE = FatRecord.TYPE.MUSCLE.value();

    @Before
    public void setUp() {
        // Starting the server points SdkManager's URL fields at it; after the first test this only
        // reapplies them to the server already running.
        TestServer.start();
        SdkManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registeredPhoneLogsInWithItsPasswordOnly() throws Exception {
        BravolorCloudManager cloud = BravolorCloudManager.getInstance();
        String phone = "+8613900000001";
        // Error code 0 is success; registering needs the code the server last sent to this number,
        // read back through lastCode.
        assertEquals(0, answer(cb -> cloud.sendVerificationCode(phone, "user_register", false, cb)).getErrorcode());
        RespMsg registered = answer(cb -> cloud.register(phone, "abc123", TestServer.lastCode(phone), cb));
        assertEquals(0, registered.getErrorcode());
        User user = JSON.parseObject(registered.getData(), User.class);
        assertEquals(phone, user.getUserName());

        // Login takes the same number split into prefix and local part, +86 and 13900000001, and
        // must find the account registered as +8613900000001 with the same user id.
        RespMsg login = answer(cb -> cloud.login("+86", "13900000001", "abc123", 1, cb));
        assertEquals(0, login.getErrorcode());
        assertEquals(user.getUserId(), JSON.parseObject(login.getData(), User.class).getUserId());
        // A wrong password comes back as an answer with code -3, not as a failure, which answer()
        // would turn into a failed test.
        assertEquals(-3, answer(cb -> cloud.login("+86", "13900000001", "abc124", 1, cb)).getErrorcode());
        // a number registers once
        assertEquals(-2, answer(cb -> cloud.sendVerificationCode(phone, "user_register", false, cb)).getErrorcode());
    }

    @Test
    public void wrongVerificationCodeRegistersNothing() throws Exception {
        BravolorCloudManager cloud = BravolorCloudManager.getInstance();
        String phone = "+8613900000002";
        answer(cb -> cloud.sendVerificationCode(phone, "user_register", false, cb));
        // Picks a code sure to differ from the one sent: if the server sent 000000 the test uses
        // 000001.
        String wrong = TestServer.lastCode(phone).equals("000000") ? "000001" : "000000";
        assertEquals(-2, answer(cb -> cloud.register(phone, "abc123", wrong, cb)).getErrorcode());
        // Login answering -2 shows the refused registration left no account.
        assertEquals(-2, answer(cb -> cloud.login("+86", "13900000002", "abc123", 1, cb)).getErrorcode());
    }

    /**
     * Every record is at body position 3, the position each query below asks for, so only date,
     * value and type vary.
     */
    private static FatRecord record(String userId, String date, String value, int type) {
        FatRecord r = new FatRecord();
        r.setUserId(userId);
        r.setBodyPosition("3");
        r.setRecordDate(date);
        r.setRecordValue(value);
        r.setRecordType(type);
        return r;
    }

    @Test
    public void recordsAreFoundByDayAndAveragedInTheCurves() throws Exception {
        FatCloudManager fat = FatCloudManager.getInstance();
        String user = "records-user";
        FatRecord synced = record(user, "2024-05-02 09:00:00", "12mm", FAT);
        synced.setId(41);
        // a synced local row gets its own id back
        assertEquals("41", answer(cb -> fat.addFatRecord(synced, cb)).getData());
        // Four records in all: 12mm and 14mm fat on 2024-05-02, 10mm fat on 2024-04-30 and 3mm
        // muscle on 2024-05-03, the newest.
        answer(cb -> fat.addFatRecord(record(user, "2024-05-02 20:00:00", "14mm", FAT), cb));
        answer(cb -> fat.addFatRecord(record(user, "2024-04-30 08:00:00", "10mm", FAT), cb));
        answer(cb -> fat.addFatRecord(record(user, "2024-05-03 08:00:00", "3mm", MUSCLE), cb));

        // Day query, page 1 of size 15: both fat records of 2024-05-02 come back, the 20:00 one
        // (14mm) first; the muscle record is another type.
        List<FatRecord> day = JsonUtil.getList(FatRecord[].class, answer(cb -> fat.queryFatRecord(user, "3", null, "2024-05-02", 1, 15, FAT, cb)).getData());
        assertEquals(2, day.size());
        assertEquals("14mm", day.get(0).getRecordValue());
        // Page 2 lies past the two records, and the server answers -2 rather than an empty list.
        assertEquals(-2, answer(cb -> fat.queryFatRecord(user, "3", null, "2024-05-02", 2, 15, FAT, cb)).getErrorcode());

        // A week from 2024-05-01 gives one entry per day with data: 2024-04-30 is before the
        // start, so only 2024-05-02 remains, averaged as (12 + 14) / 2 = 13.
        List<FatRecord> days = JsonUtil.getList(FatRecord[].class, answer(cb -> fat.queryFatRecord(user, "3", null, "2024-05-01", FAT, FatCloudManager.QUERY_DATE.WEEK, cb)).getData());
        assertEquals(1, days.size());
        assertEquals("2024-05-02", days.get(0).getRecordDate());
        assertEquals(13f, Float.parseFloat(days.get(0).getRecordValue()), 0.001f);
        // A year from 2024-01-01 groups by month, newest first: 2024-05 before 2024-04.
        List<FatRecord> months = JsonUtil.getList(FatRecord[].class, answer(cb -> fat.queryFatRecord(user, "3", null, "2024-01-01", FAT, FatCloudManager.QUERY_DATE.YEAR, cb)).getData());
        assertEquals("2024-05", months.get(0).getRecordDate());
        assertEquals("2024-04", months.get(1).getRecordDate());
        // a member's curve is empty, and still an answer
        assertEquals("[]", answer(cb -> fat.queryFatRecord(user, "3", 5, "2024-01-01", FAT, FatCloudManager.QUERY_DATE.WEEK, cb)).getData());

        // With the last two arguments null the answer is the 3mm muscle record of 2024-05-03, the
        // newest of the four.
        RespMsg recent = answer(cb -> fat.queryRecentlyPositionFatRecord(user, "3", null, null, cb));
        assertEquals("3mm", JSON.parseObject(recent.getData(), FatRecord.class).getRecordValue());
    }

    @Test
    public void memberIsAddedChangedAndDeleted() throws Exception {
        FatCloudManager fat = FatCloudManager.getInstance();
        FamilyMember kid = new FamilyMember();
        kid.setUserId("members-user");
        kid.setName("Kid");
        kid.setSex(1);
        // Saving a member without an id adds it, and the answer carries the stored member with its
        // new id.
        FamilyMember added = JSON.parseObject(answer(cb -> fat.saveOrUpdateFamilyMember(kid, cb)).getData(), FamilyMember.class);
        assertNotNull(added.getId());

        // This update sends only id and weight; the list below shows the name kept and the weight
        // changed.
        FamilyMember change = new FamilyMember();
        change.setId(added.getId());
        change.setWeight("20.00kg");
        assertEquals(0, answer(cb -> fat.saveOrUpdateFamilyMember(change, cb)).getErrorcode());
        List<FamilyMember> list = JsonUtil.getList(FamilyMember[].class, answer(cb -> fat.findFamilyMemberByUserId("members-user", cb)).getData());
        assertEquals(1, list.size());
        assertEquals("Kid", list.get(0).getName());
        assertEquals("20.00kg", list.get(0).getWeight());

        assertEquals(0, answer(cb -> fat.delFamilyMember(added.getId(), cb)).getErrorcode());
        assertEquals(-2, answer(cb -> fat.findFamilyMemberById(added.getId(), cb)).getErrorcode());
    }

    @Test
    public void uploadedObjectIsFetchedByItsSignedUrlOnly() throws Exception {
        BravolorOssManager oss = BravolorOssManager.getInstance();
        byte[] bytes = {1, 2, 3, 4};
        // addFile returns the object key; the signed URL for it reaches the server through the
        // proxy route TestServer installs for the store host.
        String key = oss.addFile(BravolorOssManager.OSS_FAT_APP_DIRECTORY, bytes);
        assertNotNull(key);
        String url = oss.getUrlByObjectName(key);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // Cutting the URL at '?' drops the signature query, and the store refuses that request
        // with 403.
        HttpURLConnection unsigned = (HttpURLConnection) new URL(url.substring(0, url.indexOf('?'))).openConnection();
        assertEquals(403, unsigned.getResponseCode());
    }

    @Test
    public void syncedFirmwareInfoNamesItsLocalFile() throws Exception {
        BravolorFirmwareManager firmware = BravolorFirmwareManager.getInstance();
        // The firmware manager takes the query's answer through its own onSuccess, which fills in
        // the online firmware info read next.
        firmware.onSuccess(answer(cb -> BravolorCloudManager.getInstance().queryFirmwareInfo("Z2", "4", cb)));
        FirmwareInfo info = firmware.getOnlineFirmwareInfo();
        assertEquals(SdkManager.firmwareDirectoryBasePath + "/" + info.getHashCode() + "_update.zip", info.getLocalFirmwarePath());
    }
}
