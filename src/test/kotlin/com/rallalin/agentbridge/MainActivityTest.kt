package com.rallalin.agentbridge

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnSetupAndShowsTheGuards() {
        rule.onNodeWithText("Agent server").assertIsDisplayed()
        rule.onNodeWithText("Not paired with any server yet.").assertIsDisplayed()
        rule.onNodeWithText("Guards").performClick()
        rule.onNodeWithText("Tier: Basic").assertIsDisplayed()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Power-off guard"))
        rule.onNodeWithText("Power-off guard").assertIsDisplayed()
    }
}
