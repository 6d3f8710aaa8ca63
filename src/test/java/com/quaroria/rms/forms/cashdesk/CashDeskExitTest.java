/*
 * Checks that Esc on the cash desk is refused while the sale has lines. Once the sale is settled,
 * Esc only asks first, and cancelling keeps the till open.
 */
package com.quaroria.rms.forms.cashdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaroria.rms.TestTill;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/** Leaving the cash desk with Esc. */
class CashDeskExitTest {

    @Test
    void escIsRefusedWhileTheSaleHasLinesThenAsksFirst() throws Exception {
        TestTill.login();
        TestTill.scan("6901234567892");
        TestTill.press(KeyEvent.VK_ESCAPE, 0);
        assertEquals("存在销售商品信息，不允许退出系统？", TestTill.message());
        TestTill.settle(TestTill.payment(KeyEvent.VK_F1), "2");

        TestTill.press(KeyEvent.VK_ESCAPE, 0);
        assertEquals("是否退出系统？", TestTill.answer(1)); // 取消: the till stays
        // Enter on the goods field then shows that the desk still takes input.
        TestTill.type(TestTill.goodsField(), null, KeyEvent.VK_ENTER, 0);
        assertTrue(TestTill.goodsField().isShowing());
    }
}
