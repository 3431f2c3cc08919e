/*
 * Boots the scan service as a Spring Boot application with Swagger documentation, async methods,
 * caching, scheduling and configuration-properties binding switched on. MyBatis, DataSource and
 * DataSource transaction-manager auto-configuration are excluded, so Spring Boot creates no data
 * source from properties by itself. The class is also an ApplicationRunner.
 */
package cn.edu.allevio.codetracker.scan;

import org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

@EnableSwagger2
@EnableAsync(proxyTargetClass = true)
@EnableCaching
@EnableScheduling
@EnableConfigurationProperties
@SpringBootApplication(exclude = {MybatisAutoConfiguration.class,
        DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
public class CodeTrackerScanApplication implements ApplicationRunner {

    public static void main(String[] args) {
        SpringApplication.run(CodeTrackerScanApplication.class, args);
    }

    // Spring calls this once after the context has started; the body is empty, so no startup work
    // happens here.
    @Override
    public void run(ApplicationArguments args) throws Exception {
    }
}
