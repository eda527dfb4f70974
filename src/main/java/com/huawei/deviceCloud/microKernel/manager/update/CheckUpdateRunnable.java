package com.huawei.deviceCloud.microKernel.manager.update;

/**
 * 供{@link UpdateChecker}使用的检测任务。
 * <p>
 * 用于在新的线程中完成实际的服务端插件更新检测请求
 * </p>
 */
final class CheckUpdateRunnable implements Runnable
{
    /**
     * 检测类对象，完成实际的更新检测功能。
     */
    final UpdateChecker checker;

    /**
     * 整个类的唯一构造器
     * <p>
     * 此处需要为用于检测的{@link UpdateChecker}对象赋值。
     * </p>
     * 
     * @param checker
     *            检查类对象。
     */
    CheckUpdateRunnable(UpdateChecker checker) {
        this.checker = checker;
    }

    /**
     * 该方法实现用于检测的Runnable的run方法。
     * <p>
     * 该方法主要用于实现创建检测线程时需要用到的Runnable对象。 Runnable对象在调用{@link Runnable#run()}后，将执行实际的检测过程。
     * </p>
     * 
     */
    @Override
    public void run() {
        UpdateChecker.logger.d("mcheckNewVersionRunnable," + "update url:" + checker.checkUrl);
        checker.requestNewVersion(checker.checkUrl);
        checker.checking = false;
    }
}
