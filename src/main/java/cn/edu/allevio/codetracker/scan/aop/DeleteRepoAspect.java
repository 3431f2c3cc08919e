/*
 * Reacts to each method marked with DeleteRepo once it returns without throwing: it picks a repo
 * uuid from the call's arguments, logs it and asks CodeTrackerRestInterfaceManager for a delete
 * recall. The manager arrives through setter injection. When that manager runs independently, the
 * recall makes no remote call. A marked method that throws triggers nothing here.
 */
package cn.edu.allevio.codetracker.scan.aop;

import cn.edu.allevio.codetracker.scan.component.CodeTrackerRestInterfaceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description: for delete repo
 */
@Aspect
@Component
public class DeleteRepoAspect {
    private static final Logger log = LogManager.getLogger();

    private CodeTrackerRestInterfaceManager restInvoker;

    /**
     * Matches the execution of any method annotated with DeleteRepo; the empty body only gives the
     * pointcut a name to refer to.
     */
    @Pointcut("@annotation(cn.edu.allevio.codetracker.scan.annotation.DeleteRepo)")
    public void deleteRepo() {
    }

    @AfterReturning("deleteRepo()")
    public void releaseRepoRelease(JoinPoint joinPoint) {
        // If no argument is a String, this stays null and null is passed on to deleteRecall.
        String repoUuid = null;
        // the last String argument is taken as the repo uuid
        for (Object o : joinPoint.getArgs()) {
            // For example, the arguments ("a", 3, "b") yield "b". A null argument fails instanceof
            // and is skipped.
            if (o instanceof String)
                repoUuid = (String) o;
        }
        //delete recall
        log.info("delete repo:{}", repoUuid);
        restInvoker.deleteRecall(repoUuid);
    }

    @Autowired
    public void setRestInvoker(CodeTrackerRestInterfaceManager restInvoker) {
        this.restInvoker = restInvoker;
    }
}
