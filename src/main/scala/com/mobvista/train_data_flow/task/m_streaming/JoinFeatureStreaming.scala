/*
 * Declares an empty object that holds no members or logic.
 */
package com.mobvista.train_data_flow.task.m_streaming

object JoinFeatureStreaming {

}
