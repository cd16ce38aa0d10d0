package com.huawei.bigdata.om.extern.monitor.interfaces;

import com.huawei.bigdata.om.controller.api.extern.monitor.script.ScriptExecutionResult;

/**
 * Runs external commands; timeout and waitFor control whether the caller blocks.
 */
public interface IScriptExecutor {
    /**
     * 执行指令
     *
     * @param commands commands
     * @param path     path
     * @param timeout  timeout
     * @param waitFor  waitFor
     * @return ExecutionResult
     */
    ScriptExecutionResult commandExecute(String[] commands, String path, int timeout, boolean waitFor);
}
