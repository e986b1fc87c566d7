package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.fentaria.firecorps.Jobs;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        Jobs.server();
    }

    @Test
    public void logInOpensTheMainScreenWithTheMembersAreas() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        Jobs.waitUntil("the TOP tab", () -> Jobs.screen(main).contains("千代田区"));
    }
}
